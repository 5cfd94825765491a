package com.cynovio.holmes.presentation.tasklist

import android.app.Activity
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tenantserver.TenantServer

/** J7, J8: the task list after login, filled by the task download; J11: a task action from the list and its undo. */
@RunWith(RobolectricTestRunner::class)
class TaskListActivityTest {
  private lateinit var server: TenantServer

  @Before
  fun startServer() {
    server = TenantServer.start(0)
  }

  @After
  fun stopServer() {
    AppRunner.close()
    server.stop()
  }

  private fun daos(): DaoFactory = InjectionCore.getDaoFactory(RuntimeEnvironment.getApplication())!!

  /** Logs in as agent1 and lets the task download run; returns the task list. */
  private fun loginWithTasks(): Activity {
    AppRunner.services += TaskDownloadService::class.java.name
    return AppRunner.follow(AppRunner.login(server, seconds = 60), 15)
  }

  private fun views(view: View): List<View> =
      listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

  /** The row (touch area) showing the task number. */
  private fun row(screen: Activity, taskNumber: String): View {
    var view: View = views(screen.window.decorView)
        .first { it.id == R.id.txt_tasklist_task_number && (it as TextView).text.toString() == taskNumber }
    while (view.id != R.id.layout_tasklist_item_touch_area) view = view.parent as View
    return view
  }

  @Test
  fun loginDownloadsAssignedTasksIntoTheList() {
    val screen = loginWithTasks()
    val texts = AppRunner.texts(screen)
    println("Screen: " + screen.javaClass.name + " " + texts)
    assertEquals(TaskListActivity::class.java, screen.javaClass)
    assertTrue(server.acknowledged.toString(), server.acknowledged.containsAll(listOf("task-1", "task-2")))
    assertTrue(texts.toString(), texts.containsAll(listOf("FS-0001", "FS-0002")))
    assertEquals(listOf("task-1", "task-2"), daos().taskDao!!.findAll().map { it.id }.sortedBy { it })
  }

  @Test
  fun taskActionFromTheListIsSavedAndUndone() {
    val screen = loginWithTasks()
    val taskDao = daos().taskDao!!
    val before = taskDao.findByWebTaskId("task-1")!!.taskStatus

    row(screen, "FS-0001").performLongClick()
    AppRunner.follow(screen, 1)
    val fragment = (screen as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.task_list_container)!!
    val mode = TaskListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(fragment) as ActionMode
    val start = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.first { it.title == "Start" }
    mode.menu.performIdentifierAction(start.itemId, 0)
    AppRunner.follow(screen, 1)

    val started = taskDao.findByWebTaskId("task-1")!!
    println("Status: $before -> ${started.taskStatus}; " + AppRunner.texts(screen))
    assertNotEquals(before, started.taskStatus)
    assertNotNull(daos().taskActionUpdateDetailDao!!.findByWebTaskId("task-1"))
    assertNotNull(daos().taskStatusLogDao!!.findByTaskIdAndStatus("task-1", started.taskStatus))

    views(screen.window.decorView).first { it is TextView && it.text.toString() == "Undo" }.performClick()
    AppRunner.follow(screen, 2)
    assertEquals(before, taskDao.findByWebTaskId("task-1")!!.taskStatus)
    assertNull(daos().taskActionUpdateDetailDao!!.findByWebTaskId("task-1"))
  }
}
