/*
 * Robolectric tests that drive the login screen against the tenant server held by the JUnit rule.
 * Each outcome is judged by the activity reached, the latest toast, the session singleton and the
 * server's recorded "METHOD path" request lines. signIn types into both fields, clicks sign-in and
 * returns what AppRunner.follow yields. The offline test depends on order: one online login, then
 * the network removed, then two logins that must be settled without a new request.
 */
package com.cynovio.mpower.presentation.login

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.Button
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import com.cynovio.mpower.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The login form's checks, a refused password, and the offline login after an online one. */
@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {
  @get:Rule
  val running = TenantServerRule()
  /**
   * A getter, not a stored value, so each use reads the server the rule holds at that moment.
   */
  private val server get() = running.server
  private val app get() = RuntimeEnvironment.getApplication()
  private val session get() = SessionLocalDataSource.getInstance(null)

  /**
   * login defaults to a fresh launch; the offline test passes in the screen it is already on, to
   * try a second password there.
   */
  private fun signIn(userName: String, password: String, login: Activity = launch()): Activity {
    login.findViewById<TextInputLayout>(R.id.input_email).editText!!.setText(userName)
    login.findViewById<TextInputLayout>(R.id.input_password).editText!!.setText(password)
    login.findViewById<Button>(R.id.btn_sign_in).performClick()
    return AppRunner.follow(login, 10)
  }

  private fun launch(): Activity {
    val login = AppRunner.launch()
    // Set only after the launch, which leaves its own default base URL in the session
    // (SplashScreenActivityTest checks it), so sign-in requests reach the rule's server.
    session.baseUrl = server.url()
    return login
  }

  @Test
  fun wrongPasswordIsRejected() {
    val screen = signIn("agent1", "Wrong1pass!")

    assertEquals(LoginActivity::class.java, screen.javaClass)
    assertTrue(server.requests.contains("POST /api/auth"))
    assertEquals("Invalid user name, password or tenant key", ShadowToast.getTextOfLatestToast())
    assertFalse(session.isLoggedIn)
    assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.login_form).visibility)
  }

  @Test
  fun emptyFieldsAreRejectedWithoutRequest() {
    val login = launch()
    val user = login.findViewById<TextInputLayout>(R.id.input_email)
    val password = login.findViewById<TextInputLayout>(R.id.input_password)
    val required = app.getString(R.string.error_field_required)

    login.findViewById<Button>(R.id.btn_sign_in).performClick()
    assertEquals(required, user.error.toString())
    user.editText!!.setText("agent1")
    login.findViewById<Button>(R.id.btn_sign_in).performClick()
    assertNull(user.error)
    assertEquals(required, password.error.toString())
    AppRunner.follow(login, 2)

    assertTrue(server.requests.isEmpty())
    assertFalse(session.isLoggedIn)
  }

  @Test
  fun offlineLoginChecksTheUsersDbAfterAnOnlineLogin() {
    signIn("ana@example.com", "Agent1pass!")
    assertTrue(session.isLoggedIn)
    // The app is closed, the device goes offline, the app is started again.
    AppRunner.close()
    val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network info, the app sees the device as offline.
    shadowOf(connectivity).setActiveNetworkInfo(null)
    // Count of requests so far; the last check uses it to show that neither offline attempt added
    // one.
    val sent = server.requests.size

    val login = signIn("ana@example.com", "Wrong1pass!")
    assertEquals(LoginActivity::class.java, login.javaClass)
    // The offline refusal shows the app's own incorrect-password string, not the server's message
    // seen in wrongPasswordIsRejected.
    assertEquals(app.getString(R.string.error_incorrect_password), ShadowToast.getTextOfLatestToast())
    assertFalse(session.isLoggedIn)

    // Cleared so that the check below proves the offline login restored the agent id rather than
    // leaving an old value in place.
    session.agentId = null
    val screen = signIn("ana@example.com", "Agent1pass!", login)
    // On to the configuration download (and from there the task list).
    assertTrue(screen.javaClass.name, screen is ConfigDownloadActivity || screen is TaskListActivity)
    assertTrue(session.isLoggedIn)
    assertEquals("agent-1", session.agentId)
    assertEquals("tenant-1", session.tenantId)
    assertEquals("ana@example.com", session.lastUserName)
    assertEquals(sent, server.requests.size)
  }
}
