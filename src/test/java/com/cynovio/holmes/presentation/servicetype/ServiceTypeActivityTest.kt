/*
 * Creates local tasks from the task list's create button and checks, through the task DAO, when a
 * created task is kept and when it is deleted. createTask logs in, opens the service-type picker
 * and clicks the item holding the type's name, returning the screen that opens. The tests then
 * read every local task, expecting exactly the created one or none.
 */
package com.cynovio.holmes.presentation.servicetype

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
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
import org.robolectric.shadows.ShadowDialog

/** Creating a local task from a service type's templates; leaving it untouched, cancelling it or undoing its save deletes it. */
@RunWith(RobolectricTestRunner::class)
class ServiceTypeActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  /**
   * Every task in the local task table, whatever its state.
   */
  private fun localTasks(): List<Task> = InjectionCore.getDaoFactory(RuntimeEnvironment.getApplication())!!.taskDao!!.findAll()


  /** Logs in, presses the create button of the task list and picks the service type; returns the screen opened. */
  private fun createTask(serviceType: String): Activity {
    val list = AppRunner.login(server, seconds = 60)
    list.findViewById<View>(R.id.btn_tasklist_create).performClick()
    val types = AppRunner.follow(list, 3)
    assertEquals(ServiceTypeActivity::class.java, types.javaClass)
    (AppRunner.views(types.window.decorView).first { it is TextView && it.text.toString() == serviceType }.parent as View).performClick()
    return AppRunner.follow(types, 5)
  }

  @Test
  fun createdTaskIsOpenedAndLeavingItUntouchedDeletesIt() {
    val detail = createTask("Repair")
    val task = localTasks().single()
    assertEquals(TaskDetailActivity::class.java, detail.javaClass)
    assertEquals("st-repair", task.serviceTypeId)
    // The Repair form's six fields, ordered by sequence so the check does not depend on storage
    // order.
    assertEquals(listOf("Serial number", "Quantity", "Unit price", "Total", "Result", "Notes"),
        task.forms!!.single().fields!!.sortedBy { it.sequence }.map { it.label })
    assertTrue(AppRunner.texts(detail).contains(task.taskNumber))

    // Backing out of a task that was never edited deletes it, leaving the table empty.
    detail.onBackPressed()
    AppRunner.follow(detail, 3)
    assertEquals(emptyList<Task>(), localTasks())
  }

  @Test
  fun cancellingTheCreatedTaskDeletesIt() {
    val detail = createTask("Installation")
    assertEquals(1, localTasks().size)
    val menu = detail.findViewById<Toolbar>(R.id.toolbar_taskDetail).menu
    // The cancel item is visible on a newly created task.
    assertTrue(menu.findItem(R.id.action_cancel_application).isVisible)
    menu.performIdentifierAction(R.id.action_cancel_application, 0)
    AppRunner.follow(detail, 1)
    val dialog = ShadowDialog.getLatestDialog()
    // Either AlertDialog class may be the latest dialog; in both cases the positive button
    // confirms the cancel.
    when (dialog) {
      is android.support.v7.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
      else -> (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    AppRunner.follow(detail, 3)
    assertEquals(emptyList<Task>(), localTasks())
  }

  @Test
  fun undoAfterSavingTheCreatedTaskDeletesIt() {
    val detail = createTask("Installation")
    detail.findViewById<View>(R.id.header_container).performClick()
    val form = AppRunner.follow(detail, 5)
    // The value is set directly, without the done key, and is matched by the exact hint text.
    AppRunner.views(form.window.decorView).filterIsInstance<TextInputLayout>().first { it.hint.toString() == "Serial number" }.editText!!.setText("SN-7")
    AppRunner.back(form)
    val list = AppRunner.back(detail, 3)
    // Backing out of the form and the detail has saved the value into the task.
    assertEquals("SN-7", localTasks().single().forms!!.single().fields!!.first { it.label == "Serial number" }.value)
    // Undo on the list removes the saved task entirely, not just the change.
    AppRunner.views(list.window.decorView).first { it is TextView && it.text.toString() == "Undo" }.performClick()
    AppRunner.follow(list, 2)
    assertEquals(emptyList<Task>(), localTasks())
  }
}
