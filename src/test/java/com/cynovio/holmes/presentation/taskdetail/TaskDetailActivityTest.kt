/*
 * Opens FS-0001 after a login with the task download and checks its detail screen: the header
 * texts, a visible Start action, the navigation intent and the way into its form. The failure
 * messages carry the collected texts or titles, so a failing run shows what the screen held.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.formdetail.FormDetailsActivity
import com.cynovio.holmes.service.intent.TaskDownloadService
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

/** Viewing a downloaded task: header, forms, actions and navigation to its address. */
@RunWith(RobolectricTestRunner::class)
class TaskDetailActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server



  @Test
  fun downloadedTaskShowsHeaderFormsActionsAndNavigatesToItsAddress() {
    val detail = AppRunner.openDownloadedTask(server, "FS-0001")
    val texts = AppRunner.texts(detail)
    assertEquals(TaskDetailActivity::class.java, detail.javaClass)
    assertTrue(texts.toString(), texts.containsAll(listOf("FS-0001", "Installation", "Assigned")))
    val menu = detail.findViewById<Toolbar>(R.id.toolbar_taskDetail).menu
    // Only visible items are counted, so a hidden Start fails the check.
    val actions = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    assertTrue(actions.toString(), actions.contains("Start"))

    detail.findViewById<View>(R.id.btn_task_detail_navigation_launcher).performClick()
    // The navigation button starts a view intent whose geo: URI begins with the task's
    // coordinates, written to six decimals.
    val navigation = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, navigation.action)
    assertTrue(navigation.dataString, navigation.dataString!!.startsWith("geo:14.554700,121.024400"))

    // Tapping the header opens the form details.
    detail.findViewById<View>(R.id.header_container).performClick()
    assertEquals(FormDetailsActivity::class.java, AppRunner.follow(detail, 3).javaClass)
  }
}
