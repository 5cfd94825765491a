package com.cynovio.mpower

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputLayout
import android.widget.Button
import android.widget.TextView
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.R as HolmesR
import com.cynovio.mpower.presentation.splash.SplashScreenActivity
import com.squareup.leakcanary.internal.LeakCanaryInternals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tenantserver.TenantServer
import org.xmlpull.v1.XmlPullParser
import java.time.Duration

/**
 * The host's part of starting the app under Robolectric: the Application comes from the manifest, the
 * launcher activity is created, and each activity that the app starts is created in turn while the
 * main looper runs.
 */
object AppRunner {

  fun launch(): Activity {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity::class.java.name)
    return follow(start(intent))
  }

  /** Class names of the services follow() runs when the app starts them (once any is named, the others are taken off the queue unrun). */
  val services = mutableSetOf<String>()

  private val controllers = mutableListOf<ActivityController<Activity>>()
  private val stopped = mutableSetOf<ActivityController<Activity>>()

  /** Creates, starts and resumes the activity an intent names, as the system does. */
  fun start(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val controller = Robolectric.buildActivity(type, intent).setup()
    controllers += controller
    return controller.get()
  }

  /**
   * Runs the main looper and background work, creating each activity the app starts; returns the last one.
   * The screen a new one covers is paused and stopped, as on a device.
   */
  fun follow(start: Activity, seconds: Int = 10): Activity {
    var current = start
    repeat(seconds * 4) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
      Thread.sleep(50)
      val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
      if (next?.component != null) {
        controllers.find { it.get() === current && it !in stopped }?.let { it.pause().stop(); stopped += it }
        current = start(next)
      }
      if (services.isNotEmpty()) runServices()
    }
    return current
  }

  /**
   * Presses Back on the current screen. If it finishes, the screen below comes back (restarted, resumed) before
   * the finished one is stopped, as on a device; returns the screen then shown (after [follow]).
   */
  fun back(current: Activity, seconds: Int = 2): Activity {
    current.onBackPressed()
    val top = controllers.find { it.get() === current && it !in stopped }
    if (top == null || !current.isFinishing) return follow(current, seconds)
    val below = controllers.lastOrNull { it in stopped && !it.get().isFinishing && !it.get().isDestroyed }
    top.pause()
    below?.let { stopped -= it; it.restart().resume() }
    top.stop()
    stopped += top
    return follow(below?.get() ?: current, seconds)
  }

  /** Creates and starts (onStartCommand) each queued service named in [services], as the system does. */
  private fun runServices() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    generateSequence { app.nextStartedService }.toList().forEach { intent ->
      if (intent.component?.className in services) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
      }
    }
  }

  /**
   * Call in @After: destroys the activities made here (ending their event-bus subscriptions, which would
   * outlive the test) and lets the next test's Application install LeakCanary again (same class loader).
   */
  fun close() {
    controllers.reversed().forEach { runCatching { (if (it in stopped) it else it.pause().stop()).destroy() } }
    controllers.clear()
    stopped.clear()
    services.clear()
    // The message poll timer is kept in the service's companion and would outlive this test's app.
    com.cynovio.holmes.service.intent.MessagePollService.timer?.cancel()
    com.cynovio.holmes.service.intent.MessagePollService.timer = null
    // The database factories and the loaded task are static (same class loader for every test): the next test has its own.
    runCatching { com.cynovio.holmes.util.InjectionCore.getDaoFactory(RuntimeEnvironment.getApplication())?.close() }
    com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory.INSTANCE = null
    com.cynovio.holmes.domain.usecase.task.LoadTaskUseCase.clearCurrentTask()
    LeakCanaryInternals.installedRefWatcher = null
    // FileProvider keeps each authority's roots (this test's data folder) in a static cache.
    (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
    // JobIntentService keeps each service's enqueuer, which holds this test's JobScheduler, in a static map.
    (android.support.v4.app.JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
  }

  /**
   * Starts the app, points the session at the given tenant server and signs in on the login screen; [started] runs
   * once the start has applied the app's settings, before signing in.
   */
  fun login(server: TenantServer, userName: String = "agent1", password: String = "Agent1pass!", seconds: Int = 30,
            started: () -> Unit = {}): Activity {
    val login = launch()
    started()
    SessionLocalDataSource.getInstance(null).baseUrl = server.url()
    login.findViewById<TextInputLayout>(R.id.input_email).editText!!.setText(userName)
    login.findViewById<TextInputLayout>(R.id.input_password).editText!!.setText(password)
    login.findViewById<Button>(R.id.btn_sign_in).performClick()
    return follow(login, seconds)
  }

  /** Logs in with the task download running and taps the task's row in the list, as a user opens a task. */
  fun openDownloadedTask(server: TenantServer, taskNumber: String): Activity {
    services += TaskDownloadService::class.java.name
    val list = follow(login(server, seconds = 60), 15)
    var row = views(list.window.decorView)
        .first { it.id == HolmesR.id.txt_tasklist_task_number && (it as TextView).text.toString() == taskNumber }
    while (row.id != HolmesR.id.layout_tasklist_item_touch_area) row = row.parent as View
    row.performClick()
    return follow(list, 5)
  }

  /** The app's remote config defaults (res/xml/remote_config_defaults.xml), to set with some changed: setDefaults replaces them all. */
  fun remoteConfigDefaults(): Map<String, Any> {
    val defaults = mutableMapOf<String, Any>()
    val xml = RuntimeEnvironment.getApplication().resources.getXml(R.xml.remote_config_defaults)
    var tag = ""
    var key = ""
    while (xml.next() != XmlPullParser.END_DOCUMENT) when (xml.eventType) {
      XmlPullParser.START_TAG -> tag = xml.name
      XmlPullParser.TEXT -> if (tag == "key") key = xml.text else if (tag == "value") defaults[key] = xml.text
    }
    return defaults
  }

  /** Taps a drawer item (an id from R, or a task screen's or web page's id) as NavigationView does; follows the screen it starts. */
  fun drawer(from: Activity, itemId: Int, seconds: Int = 5): Activity {
    from.findViewById<NavigationView>(HolmesR.id.nav_view).menu.performIdentifierAction(itemId, 0)
    return follow(from, seconds)
  }

  /** The view and all views under it. */
  fun views(view: View): List<View> =
      listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

  /** The texts the screen shows, in layout order. */
  fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

  private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
  }
}

/** Each test's tenant server stand-in, on a free loopback port; after the test the app's screens and the server are closed. */
class TenantServerRule : ExternalResource() {
  lateinit var server: TenantServer

  override fun before() {
    server = TenantServer.start(0)
  }

  override fun after() {
    AppRunner.close()
    server.stop()
  }
}
