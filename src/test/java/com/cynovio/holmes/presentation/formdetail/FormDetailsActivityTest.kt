/*
 * Drives a downloaded task's form through the UI and checks the mandatory-field warning, a
 * calculated field and the values saved to the task DAO. openForm logs in with the task download
 * registered, finds the list row by its task number, climbs to the row's touch area and clicks
 * through to the first form section. type enters a value and finishes the field the way a user
 * does. Fields are found by their TextInputLayout hint.
 */
package com.cynovio.holmes.presentation.formdetail

import android.app.Activity
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.service.intent.TaskDownloadService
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

/** Filling in a downloaded task's form: mandatory field flagged until filled, calculation shown, values saved. */
@RunWith(RobolectricTestRunner::class)
class FormDetailsActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server


  /**
   * The hint is compared with trailing asterisks and spaces trimmed, so a mandatory field whose
   * hint ends in " *" is still found by its plain label; first throws if no field has that label.
   */
  private fun input(form: Activity, label: String): TextInputLayout =
      AppRunner.views(form.window.decorView).filterIsInstance<TextInputLayout>().first { it.hint.toString().trimEnd('*', ' ') == label }

  /** Types a value and presses the keyboard's done key, as a user finishes a field. */
  private fun type(form: Activity, label: String, value: String) {
    val edit: EditText = input(form, label).editText!!
    edit.setText(value)
    edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
    AppRunner.follow(form, 1)
  }

  /** Logs in with the task download, opens the task from the list and its first form section. */
  private fun openForm(taskNumber: String): Activity {
    // Registering the download service before login lets the list be filled with FS-0001.
    AppRunner.services += TaskDownloadService::class.java.name
    val list = AppRunner.follow(AppRunner.login(server, seconds = 60), 15)
    var row = AppRunner.views(list.window.decorView).first { it.id == R.id.txt_tasklist_task_number && (it as TextView).text.toString() == taskNumber }
    // The task number text sits inside the row; walking up its parents reaches the touch area,
    // which is the view clicked to open the task.
    while (row.id != R.id.layout_tasklist_item_touch_area) row = row.parent as View
    row.performClick()
    val detail = AppRunner.follow(list, 5)
    detail.findViewById<View>(R.id.header_container).performClick()
    return AppRunner.follow(detail, 5)
  }

  @Test
  fun enteredValuesAreCalculatedAndSaved() {
    val form = openForm("FS-0001")
    assertEquals(FormDetailsActivity::class.java, form.javaClass)
    assertTrue(AppRunner.texts(form).contains("This field is required"))

    type(form, "Serial number", "SN-42")
    type(form, "Quantity", "4")
    type(form, "Unit price", "2.5")
    assertFalse(AppRunner.texts(form).contains("This field is required"))
    // Total follows from the two typed values: 4 and 2.5 give 10.
    assertEquals("10", input(form, "Total").editText!!.text.toString())

    // Going back from the form is what stores the values read below.
    form.onBackPressed()
    AppRunner.follow(form, 2)
    val task = InjectionCore.getDaoFactory(RuntimeEnvironment.getApplication())!!.taskDao!!.findByWebTaskId("task-1")!!
    val values = task.forms!!.flatMap { it.fields!! }.associate { it.label to it.value }
    assertEquals("SN-42", values["Serial number"])
    assertEquals("4", values["Quantity"])
    // Unit price is stored as "2.50", with two decimals, though "2.5" was typed.
    assertEquals("2.50", values["Unit price"])
    assertEquals("10", values["Total"])
  }
}
