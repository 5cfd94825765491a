/*
 * Adds a remark to a downloaded task through the task detail's remarks menu. It checks the remark
 * in the remark DAO, on screen, in the uploaded task action and in the update service's
 * broadcasts. addRemark opens the remarks view, types the message and presses the add button. The
 * upload test registers the upload service only after the remark is saved, then starts the task so
 * the remark goes out with it.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.TaskUpdateService
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A remark typed on a task is saved and goes to the server with the task's next update. */
@RunWith(RobolectricTestRunner::class)
class RemarksFragmentTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server



  /** Opens the task's remarks and sends one. */
  private fun addRemark(detail: Activity, message: String) {
    // performIdentifierAction runs the menu item's action as a tap would.
    detail.findViewById<Toolbar>(R.id.toolbar_taskDetail).menu.performIdentifierAction(R.id.menuItem_taskDetail_remarks, 0)
    AppRunner.follow(detail, 1)
    detail.findViewById<EditText>(R.id.ci_message).setText(message)
    detail.findViewById<View>(R.id.add_remarks_button).performClick()
    AppRunner.follow(detail, 2)
  }

  @Test
  fun remarkIsSavedAndUploadedWithTheTask() {
    val detail = AppRunner.openDownloadedTask(server, "FS-0001")
    val menu = detail.findViewById<Toolbar>(R.id.toolbar_taskDetail).menu
    addRemark(detail, "Customer not home")

    val task = InjectionCore.getDaoFactory(RuntimeEnvironment.getApplication())!!.taskDao!!.findByWebTaskId("task-1")!!
    // Remarks are keyed by the task's mobile id, so the task is looked up first.
    val remarks = InjectionCore.getDaoFactory(RuntimeEnvironment.getApplication())!!.remarkDao!!.findByMobileTaskId(task.mobileTaskId)
    assertEquals(listOf("Customer not home"), remarks.map { it.message })
    assertTrue(AppRunner.texts(detail).contains("Customer not home"))

    AppRunner.back(detail, 1)
    AppRunner.services += TaskUploadService::class.java.name
    // The Start action's menu item id is the hash code of its title.
    menu.performIdentifierAction("Start".hashCode(), 0)
    AppRunner.follow(detail, 10)
    // single() requires that exactly one task action reached the server; its task carries the
    // remarks array.
    val sent = server.taskActions.single().getAsJsonObject("task").getAsJsonArray("remarks")
    assertEquals("Customer not home", sent.single().asJsonObject.get("message").asString)
    // Dates go out as ISO 8601, with no space before the offset.
    assertFalse(sent.single().asJsonObject.get("timestamp").asString.contains(" "))
  }

  /** Leaving a task changed by a remark saves it once, and the update service reports the save once. */
  @Test
  fun leavingAChangedTaskReportsItsSaveOnce() {
    val detail = AppRunner.openDownloadedTask(server, "FS-0001")
    addRemark(detail, "Customer not home")
    AppRunner.services += TaskUpdateService::class.java.name
    // Back from the remarks to the detail, then back from the detail, which saves the changed
    // task.
    AppRunner.back(AppRunner.back(detail, 1), 3)
    val finished = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.filter { it.action == TaskUpdateService.ACTION_UPDATE_FINISHED }
    // Exactly one ACTION_UPDATE_FINISHED broadcast is expected; two would mean the save was
    // reported twice.
    assertEquals(1, finished.size)
  }
}
