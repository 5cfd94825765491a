package com.cynovio.holmes.service.intent

import android.content.Intent
import android.net.Uri
import android.os.Environment
import org.robolectric.shadows.ShadowEnvironment
import android.support.design.widget.NavigationView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.FileLogger
import com.cynovio.holmes.commons.logs.LogLevel
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.location.service.UserMonitoringService
import com.cynovio.holmes.service.ServiceRunner
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import net.lingala.zip4j.core.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J30 background upkeep and J28 diagnostic logs. */
@RunWith(RobolectricTestRunner::class)
class UpkeepTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  @Test
  fun loginStartsUpkeepServicesThatPingTheServer() {
    val list = AppRunner.login(server, seconds = 60)
    val services = ServiceRunner.runStarted()
    AppRunner.follow(list, 3)
    assertTrue(services.containsAll(listOf(HeartbeatService::class.java, TaskPurgeIntentService::class.java,
        TaskDisplayTextUpdateService::class.java, UserMonitoringService::class.java)))
    assertEquals("foreground", server.pings.first())
  }

  @Test
  fun drawerSendsPasswordProtectedLogsByEmail() {
    // The log file is written only while the device's storage is mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    val list = AppRunner.login(server, seconds = 60)
    // The app keeps one file logger per process; an earlier test's (in a deleted folder) is replaced.
    @Suppress("UNCHECKED_CAST")
    (Logger::class.java.getDeclaredField("allLoggers").apply { isAccessible = true }.get(null) as MutableList<Any>)
        .removeAll { it is FileLogger }
    Logger.addLogger(FileLogger(list.application, LogLevel.DEBUG))
    repeat(2) { Logger.i("UpkeepTest", "diagnostic line") }
    list.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_send_logs_via_email, 0)
    val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, email.action)
    assertTrue(email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("logs.zip"))
    val zip = ZipFile(File(list.filesDir, "Others/logs.zip"))
    assertTrue(zip.isEncrypted)
    zip.setPassword(InjectionCore.provideRemoteConfigDataSource().diagnosticsKey)
    val out = File(list.cacheDir, "logs-out")
    zip.extractAll(out.path)
    assertTrue(out.listFiles()!!.single().length() > 0)
  }
}
