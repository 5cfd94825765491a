package com.cynovio.holmes.service.intent

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.support.design.widget.NavigationView
import android.support.v4.app.JobIntentService
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.FileLogger
import com.cynovio.holmes.commons.logs.LogLevel
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.location.service.UserMonitoringService
import com.cynovio.holmes.presentation.SpeedTestCompleteEvent
import com.cynovio.holmes.service.ServiceRunner
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import com.google.common.eventbus.Subscribe
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.JsonParser
import net.lingala.zip4j.core.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.ServerSocket
import java.util.Collections

/** Background upkeep (services, the internet speed check) and diagnostic logs. */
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

  /**
   * After login the speed check downloads the sample file that the settings name. Connectivity changes start
   * it; JobScheduler (which Robolectric only records) holds the job, and here runs its work as the system would.
   */
  private fun speedCheck(serverUrl: String): Pair<Activity, List<SpeedTestCompleteEvent.SpeedTestResult>> {
    // A Wi-Fi network, as a device reports one. Robolectric's default is a mobile network without the subtype name
    // that devices give; the check logs that name on OkHttp's thread, where the null ends the process through ACRA.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED))
    val list = AppRunner.login(server, seconds = 60) {
      val defaults = AppRunner.remoteConfigDefaults()
      val params = JsonParser().parse(defaults["network_params"] as String).asJsonObject
      // The setting names the file on this machine's tenant server; here on the test's server port.
      params.addProperty("speedTestSampleFile", params["speedTestSampleFile"].asString.replace("http://127.0.0.1:8085", serverUrl))
      FirebaseRemoteConfig.getInstance().setDefaults(defaults + ("network_params" to params.toString()))
    }
    val results = Collections.synchronizedList(mutableListOf<SpeedTestCompleteEvent.SpeedTestResult>())
    val listener = object {
      @Subscribe
      fun on(event: SpeedTestCompleteEvent) { results += event.result }
    }
    EventBusFactory.getInstance().eventBus.register(listener)
    list.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    AppRunner.follow(list, 1)
    val job = list.getSystemService(JobScheduler::class.java).allPendingJobs
        .single { it.service.className == InternetSpeedAnalyzerService::class.java.name }
    val service = Robolectric.buildService(InternetSpeedAnalyzerService::class.java).create().get()
    JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        .invoke(service, Intent().setComponent(job.service))
    repeat(20) { if (results.isEmpty()) AppRunner.follow(list, 1) }
    AppRunner.follow(list, 1)
    EventBusFactory.getInstance().eventBus.unregister(listener)
    return list to results
  }

  @Test
  fun speedCheckDownloadsTheSampleFileFromTheServer() {
    val (_, results) = speedCheck(server.url())
    assertTrue(server.requests.contains("GET /test-image.jpg"))
    // Over loopback the download is fast: 1024 / seconds is far above the excellent threshold.
    assertEquals(listOf(SpeedTestCompleteEvent.SpeedTestResult.EXCELLENT_CONNECTION), results)
  }

  @Test
  fun speedCheckWithTheServerUnreachableShowsNoInternet() {
    val closedPort = ServerSocket(0).use { it.localPort }
    val (list, results) = speedCheck("http://127.0.0.1:$closedPort")
    assertEquals(listOf(SpeedTestCompleteEvent.SpeedTestResult.NO_INTERNET), results)
    assertTrue(AppRunner.texts(list).contains(list.getString(R.string.msg_all_no_internet)))
  }
}
