/*
 * Robolectric tests that log in against the tenant test server, open each screen from the
 * navigation drawer and check what it shows and does. Each test starts from AppRunner.login, moves
 * between screens with AppRunner.drawer and waits for work to settle with AppRunner.follow. Data
 * is put in place either by the server or by writing to the app's data sources through
 * InjectionCore before the screen that lists it is opened. Background services such as the purge
 * are run on demand through ServiceRunner, so their effect is checked only after runStarted.
 */
package com.cynovio.holmes.presentation

import android.app.Activity
import android.content.Intent
import android.support.design.widget.NavigationView
import android.view.View
import android.webkit.CookieManager
import android.widget.Spinner
import com.cynovio.holmes.R
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.model.NotificationType
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.service.ServiceRunner
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.TaskPurgeIntentService
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.presentation.history.HistoryActivity
import com.cynovio.holmes.presentation.notification.NotificationActivity
import com.cynovio.holmes.presentation.outgoing.OutgoingActivity
import com.cynovio.holmes.presentation.settings.SettingsActivity
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.webview.WebViewActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The screens the task list's drawer opens. */
@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  /**
   * Callback for data-source calls whose result the test does not need: success is ignored and a
   * failure is rethrown, so a failed write fails the test instead of passing silently.
   */
  private fun <T> ignore() = object : LoadDataCallback<T> {
    override fun onSuccess(data: T?) {}
    override fun onFailure(exception: Exception) = throw exception
  }

  /**
   * Gives the id of the drawer item marked as checked on that screen, or null when none is
   * checked.
   */
  private fun checkedItem(screen: Activity) =
      screen.findViewById<NavigationView>(R.id.nav_view).checkedItem?.itemId

  @Test
  fun taskScreenIsListedAndOpensItsTasks() {
    // The task download service is added before logging in; the list is then expected to show the
    // server's tasks FS-0001 and FS-0002.
    AppRunner.services += TaskDownloadService::class.java.name
    val list = AppRunner.follow(AppRunner.login(server, seconds = 60), 15)
    val menu = list.findViewById<NavigationView>(R.id.nav_view).menu
    // The item is found by its title; single fails the test if no item or more than one item has
    // that title.
    val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == "My tasks" }
    val screen = AppRunner.drawer(list, item.itemId)
    assertEquals(TaskListActivity::class.java, screen.javaClass)
    assertEquals("10", screen.intent.getStringExtra("com.cynovio.holmes.EXTRA_TASK_SCREEN_FILTER_STRING"))
    assertEquals(item.itemId, checkedItem(screen))
    assertEquals("My tasks", screen.title.toString())
    assertTrue(AppRunner.texts(screen).toString(), AppRunner.texts(screen).containsAll(listOf("FS-0001", "FS-0002")))
  }

  @Test
  fun outgoingHistoryAndNotificationScreens() {
    val list = AppRunner.login(server, seconds = 60)
    // A task with an action waiting for upload is listed in the outgoing screen.
    val tasks = InjectionCore.provideTaskDataSource(list)!!
    // A completed task paired with a pending, online "Complete" action is what the outgoing screen
    // is expected to list.
    val pending = Task().apply { taskNumber = "FS-OUT"; taskStatus = "Completed"; serviceTypeId = "st-install"; displayText = "Pending FS-OUT" }
    tasks.createTask(pending, ignore())
    InjectionCore.provideTaskActionUpdateDetailDataSource(list)!!.create(TaskActionUpdateDetail().apply {
      task = pending; taskNumber = "FS-OUT"; action = "Complete"; isOnline = true; isPending = true
    }, ignore())
    val outgoing = AppRunner.drawer(list, R.id.nav_outgoing)
    assertEquals(OutgoingActivity::class.java, outgoing.javaClass)
    assertEquals(R.id.nav_outgoing, checkedItem(outgoing))
    assertTrue(AppRunner.texts(outgoing).contains("FS-OUT"))
    // Archived tasks are listed in the history; the one archived before the retention (30 days) is purged.
    for ((number, daysAgo) in listOf("FS-OLD" to 40, "FS-NEW" to 2)) {
      tasks.createTask(Task().apply {
        taskNumber = number; taskStatus = "Completed"; serviceTypeId = "st-install"; displayText = "Archived $number"
        // daysAgo is an Int multiplied by a Long, so the product is a Long: 40 days gives
        // 3,456,000,000 ms, which would overflow an Int.
        archiveDate = Date(System.currentTimeMillis() - daysAgo * 86_400_000L)
      }, ignore())
    }
    val history = AppRunner.drawer(outgoing, R.id.nav_history)
    assertEquals(HistoryActivity::class.java, history.javaClass)
    assertEquals(R.id.nav_history, checkedItem(history))
    // Both archived tasks are still listed before the purge runs.
    assertTrue(AppRunner.texts(history).containsAll(listOf("FS-OLD", "FS-NEW")))
    // The purge is only queued here; runStarted executes it and follow lets the history screen
    // settle before the data source is read again.
    TaskPurgeIntentService.startServiceFrom(history)
    ServiceRunner.runStarted()
    AppRunner.follow(history, 3)
    // Filled in by the callback; the !! below fails the test if the callback never ran or gave
    // null.
    var archived: List<Task>? = null
    tasks.findAllArchivedTask(object : LoadDataCallback<List<Task>> {
      override fun onSuccess(data: List<Task>?) { archived = data }
      override fun onFailure(exception: Exception) = throw exception
    })
    // FS-OLD, archived 40 days ago, is past the 30-day retention and is purged; FS-NEW, 2 days
    // old, stays.
    assertEquals(listOf("FS-NEW"), archived!!.map { it.taskNumber })

    // A task error notification, as the upload writes it, is listed and opens its task.
    InjectionCore.provideNotificationDataSource(list)!!.createNotification(Notification().apply {
      // referenceId is a string here, while the task detail screen is expected to receive it as
      // the int extra 7.
      title = "T-1"; message = "Error encountered in Task: T-1"; dateCreated = Date(); referenceId = "7"
      type = NotificationType.TaskError; isClickable = true; screenId = "my-tasks"
    })
    val notifications = AppRunner.drawer(history, R.id.nav_notification)
    assertEquals(NotificationActivity::class.java, notifications.javaClass)
    assertTrue(AppRunner.texts(notifications).contains("Error encountered in Task: T-1"))
    notifications.findViewById<View>(R.id.layout_notificationlist_item_touch_area).performClick()
    // nextStartedActivity removes the intent from the shadow's queue, so each call reads the next
    // activity started.
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(TaskDetailActivity::class.java.name, started.component!!.className)
    assertEquals(7, started.getIntExtra("com.cynovio.holmes.EXTRA_TASK_ID", 0))
  }

  @Test
  fun settingsAboutAndTenantWebPage() {
    val list = AppRunner.login(server, seconds = 60)
    // Opening settings checks for updates; the configuration downloaded at login is current.
    val checks = server.requests.count { it == "GET /api/agent/config-bundle" }
    val settings = AppRunner.drawer(list, R.id.nav_settings)
    assertEquals(SettingsActivity::class.java, settings.javaClass)
    assertEquals(checks + 1, server.requests.count { it == "GET /api/agent/config-bundle" })
    assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.labelConfigUpToDate).visibility)
    // Choosing a sort field saves it.
    val field = TaskListSortField.values().first { it != SettingsLocalDataSource.getInstance().taskListSortField }
    // The spinner position is taken from the enum ordinal, so this relies on the spinner listing
    // the fields in enum order.
    settings.findViewById<Spinner>(R.id.spinnerSortField).setSelection(field.ordinal)
    assertEquals(field, SettingsLocalDataSource.getInstance().taskListSortField)

    val about = AppRunner.drawer(settings, R.id.nav_about)
    assertTrue(AppRunner.texts(about).any { it.startsWith("Version ") })
    about.findViewById<View>(R.id.application_version).performClick()
    val licences = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals("com.mikepenz.aboutlibraries.ui.LibsActivity", licences.component!!.className)
    about.findViewById<View>(R.id.link_powerform).performClick()
    val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)

    val web = AppRunner.drawer(about, 1)
    assertEquals(WebViewActivity::class.java, web.javaClass)
    val webView = web.findViewById<android.webkit.WebView>(R.id.report_webview)
    assertEquals(server.url() + "/web/portal", shadowOf(webView).lastLoadedUrl)
    // The web page is expected to carry the login session through a SESSION cookie set for the
    // server's address.
    assertTrue(CookieManager.getInstance().getCookie(server.url()).contains("SESSION="))
  }
}
