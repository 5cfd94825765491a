/*
 * One Robolectric test that logs in, opens the about screen from the drawer and follows its links.
 * The privacy policy link is expected to open TextReaderActivity, whose web view loads the privacy
 * content string resource. The company link is expected to start an external ACTION_VIEW intent
 * instead.
 */
package com.cynovio.holmes.presentation.about

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import com.cynovio.mpower.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The about screen's privacy policy page and company site, opened from the drawer after login. */
@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server
  /**
   * The application under test, used to read string resources and its shadow's queue of started
   * activities.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  @Test
  fun privacyPageAndCompanySiteOpenFromAbout() {
    val tasks = AppRunner.login(server)
    assertEquals(TaskListActivity::class.java, tasks.javaClass)
    val about = AppRunner.drawer(tasks, R.id.nav_about, 1)
    assertEquals(AboutActivity::class.java, about.javaClass)

    about.findViewById<TextView>(R.id.link_privacy_policy).performClick()
    val reader = AppRunner.follow(about, 1)
    assertEquals(TextReaderActivity::class.java, reader.javaClass)
    assertEquals(app.getString(R.string.activity_title_privacy_policy), reader.title.toString())
    // The privacy content resource is what the web view is expected to have loaded, so its text is
    // compared with the last loaded URL.
    assertEquals(app.getString(R.string.content_privacy_policy),
        shadowOf(reader.findViewById<WebView>(R.id.text_value)).lastLoadedUrl)

    about.findViewById<TextView>(R.id.link_cormant).performClick()
    // The company link is not followed in-app; the started intent is read from the application's
    // shadow.
    val browser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)
    assertEquals("http://127.0.0.1:8085/web/company", browser.dataString)
  }
}
