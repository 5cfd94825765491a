package com.cynovio.holmes.presentation.tasklist

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import com.cynovio.mpower.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The task list after login, filled by the task download; a task action from the list and its undo; its upload, the task kept or archived to History. */
@RunWith(RobolectricTestRunner::class)
class TaskListActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  private fun daos(): DaoFactory = InjectionCore.getDaoFactory(RuntimeEnvironment.getApplication())!!

  /** Logs in as agent1 and lets the task download run; returns the task list. */
  private fun loginWithTasks(): Activity {
    AppRunner.services += TaskDownloadService::class.java.name
    return AppRunner.follow(AppRunner.login(server, seconds = 60), 15)
  }


  /** The row (touch area) showing the task number. */
  private fun row(screen: Activity, taskNumber: String): View {
    var view: View = AppRunner.views(screen.window.decorView)
        .first { it.id == R.id.txt_tasklist_task_number && (it as TextView).text.toString() == taskNumber }
    while (view.id != R.id.layout_tasklist_item_touch_area) view = view.parent as View
    return view
  }

  @Test
  fun notificationWithoutScreenTypeClosesTheList() {
    val list = AppRunner.login(server, seconds = 60)
    // A notification opens the list with its message but without the screen type.
    val opened = Robolectric.buildActivity(TaskListActivity::class.java,
        Intent(list, TaskListActivity::class.java).putExtra("Message", "Task FS-0001 assigned")).create()
    assertTrue(opened.get().isFinishing)
    opened.destroy()
  }

  @Test
  fun notificationForAnotherListShowsThatList() {
    val list = loginWithTasks()
    val opened = Robolectric.buildActivity(TaskListActivity::class.java,
        Intent(list, TaskListActivity::class.java).putExtra(TaskListActivity.EXTRA_SCREEN_TYPE, TaskListTypeRule.TASK_LIST.value)).setup()
    AppRunner.follow(opened.get(), 2)
    assertTrue(opened.get().findViewById<View>(R.id.swipe_to_refresh).isEnabled)
    // While the list is in the background, a notification brings it back as the Search list, which has no pull-to-refresh.
    opened.pause().stop().newIntent(Intent(list, TaskListActivity::class.java).putExtra("Message", "Task FS-0002 updated")
        .putExtra(TaskListActivity.EXTRA_SCREEN_TYPE, TaskListTypeRule.SEARCH.value)).restart().resume()
    AppRunner.follow(opened.get(), 2)
    assertFalse(opened.get().findViewById<View>(R.id.swipe_to_refresh).isEnabled)
    opened.pause().stop().destroy()
  }

  @Test
  fun loginDownloadsAssignedTasksIntoTheList() {
    val screen = loginWithTasks()
    val texts = AppRunner.texts(screen)
    assertEquals(TaskListActivity::class.java, screen.javaClass)
    assertTrue(server.acknowledged.toString(), server.acknowledged.containsAll(listOf("task-1", "task-2")))
    // Grouped: the high-priority task first, then the date groups.
    val order = listOf("High priority", "FS-0001", "FS-0002").map { texts.indexOf(it) }
    assertTrue(texts.toString(), order.all { it >= 0 } && order == order.sorted())
    assertEquals(listOf("task-1", "task-2"), daos().taskDao!!.findAll().map { it.id }.sortedBy { it })

    // task-2 is reassigned on the server; the download's scheduled rerun removes it from the device and the list.
    server.task("task-2").addProperty("agentId", "agent-2")
    val alarms = shadowOf(screen.getSystemService(AlarmManager::class.java)).scheduledAlarms
    alarms.mapNotNull { it.operation }.first { shadowOf(it).savedIntent.component?.className == TaskDownloadService::class.java.name }.send()
    AppRunner.follow(screen, 5)
    assertEquals(listOf("task-1"), daos().taskDao!!.findAll().map { it.id })
    assertFalse(AppRunner.texts(screen).contains("FS-0002"))
  }

  /** Selects the task's row by a long press and chooses the action from the action mode menu. */
  private fun chooseAction(screen: Activity, taskNumber: String, action: String) {
    row(screen, taskNumber).performLongClick()
    AppRunner.follow(screen, 1)
    val fragment = (screen as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.task_list_container)!!
    val mode = TaskListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(fragment) as ActionMode
    val item = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.first { it.title == action }
    mode.menu.performIdentifierAction(item.itemId, 0)
    AppRunner.follow(screen, 1)
  }

  @Test
  fun onlineActionFromTheListIsSavedAndUndone() {
    val screen = loginWithTasks()
    val taskDao = daos().taskDao!!
    val detailDao = daos().taskActionUpdateDetailDao!!

    chooseAction(screen, "FS-0002", "Hold")
    val held = taskDao.findByWebTaskId("task-2")!!
    assertEquals(Task.SyncStatus.Ready, held.syncStatus)
    assertEquals("Assigned", held.nextTaskStatus)
    assertEquals("Hold", detailDao.findByWebTaskId("task-2")?.action)

    AppRunner.views(screen.window.decorView).first { it is TextView && it.text.toString() == "Undo" }.performClick()
    AppRunner.follow(screen, 2)
    assertEquals(Task.SyncStatus.OnHold, taskDao.findByWebTaskId("task-2")!!.syncStatus)
    assertNull(detailDao.findByWebTaskId("task-2"))
  }

  /** A task action without a network also writes the task's status and audit logs. */
  @Test
  fun actionWithoutNetworkWritesStatusAndAuditLogs() {
    val screen = loginWithTasks()
    shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    chooseAction(screen, "FS-0001", "Start")
    assertEquals("In progress", daos().taskDao!!.findByWebTaskId("task-1")!!.taskStatus)
    assertEquals("Start", daos().taskStatusLogDao!!.findByTaskIdAndStatus("task-1", "In progress")?.action)
    assertNotNull(daos().taskAuditLogDao!!.findByTaskIdAndMaxMobileId("task-1"))
  }

  /** An update for a task the server no longer assigns to the agent is not sent; the task is removed. */
  @Test
  fun updateOfAReassignedTaskIsDroppedWithTheTask() {
    AppRunner.services += TaskUploadService::class.java.name
    val screen = loginWithTasks()
    server.task("task-1").addProperty("agentId", "agent-2")

    chooseAction(screen, "FS-0001", "Start")
    AppRunner.follow(screen, 5)
    assertEquals(listOf<Any>(), server.taskActions)
    assertNull(daos().taskDao!!.findByWebTaskId("task-1"))
    assertEquals(listOf<String>(), daos().taskActionUpdateDetailDao!!.findAll().map { it.taskId })
    assertFalse(AppRunner.texts(screen).contains("FS-0001"))
  }

  /** An online-only action is uploaded when its undo times out; the accepted task is archived. */
  @Test
  fun onlineActionIsUploadedAndTheTaskArchived() {
    AppRunner.services += TaskUploadService::class.java.name
    val screen = loginWithTasks()

    chooseAction(screen, "FS-0002", "Hold")
    AppRunner.follow(screen, 10)
    assertEquals("Hold", server.taskActions.single().get("action").asString)
    assertEquals("task-2", server.taskActions.single().getAsJsonObject("task").get("id").asString)
    assertEquals("Assigned", server.task("task-2").get("taskStatus").asString)
    val task = daos().taskDao!!.findAll().single { it.taskNumber == "FS-0002" }
    assertTrue(task.isArchive)
    assertEquals("Assigned", task.taskStatus)
    assertEquals(listOf<String>(), daos().taskActionUpdateDetailDao!!.findAll().map { it.taskId })
    assertFalse(AppRunner.texts(screen).contains("FS-0002"))
    assertTrue(AppRunner.texts(AppRunner.drawer(screen, R.id.nav_history)).contains("FS-0002"))
  }

  /** An offline-allowed action is uploaded at once; its update is removed once the server accepts it. */
  @Test
  fun actionIsUploadedAndItsUpdateRemoved() {
    AppRunner.services += TaskUploadService::class.java.name
    val screen = loginWithTasks()
    val detailDao = daos().taskActionUpdateDetailDao!!

    chooseAction(screen, "FS-0001", "Start")
    AppRunner.follow(screen, 10)
    assertEquals(listOf("Start"), server.taskActions.map { it.get("action").asString })
    assertEquals("In progress", server.task("task-1").get("taskStatus").asString)
    assertEquals(listOf<String>(), detailDao.findAll().map { it.taskId })
    // Only the update is removed: the task keeps its new status, no longer pending, and is listed again.
    val task = daos().taskDao!!.findByWebTaskId("task-1")!!
    assertEquals("In progress", task.taskStatus)
    assertFalse(task.isPendingSubmit)
    assertTrue(AppRunner.texts(AppRunner.drawer(screen, 10)).contains("FS-0001"))
  }
}
