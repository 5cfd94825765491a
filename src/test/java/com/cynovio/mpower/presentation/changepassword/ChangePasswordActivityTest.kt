/*
 * Signs in as a user whose server answer requires a new password, and checks that the app fetched
 * the password policy. It then types passwords to show the change button is enabled only when the
 * policy passes and both fields match. After the change it checks the POST to the server, the next
 * screen, the password saved in the session and that offline login accepts only the new password.
 */
package com.cynovio.mpower.presentation.changepassword

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.LoginService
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
import org.robolectric.RobolectricTestRunner

/** A login whose server user must change the password opens the change-password screen. */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  @Test
  fun newPasswordIsCheckedAgainstThePolicySentAndStored() {
    val screen = AppRunner.login(server, "ben@example.com", "Agent2pass!", seconds = 15)
    assertEquals(ChangePasswordActivity::class.java, screen.javaClass)
    // Requests are recorded as "METHOD path", and this path carries a suffix, so a prefix match is
    // used.
    assertTrue(server.requests.any { it.startsWith("GET /api/password/settings/") })
    val newPassword = screen.findViewById<EditText>(R.id.new_password)
    val confirm = screen.findViewById<EditText>(R.id.confirm_password)
    val change = screen.findViewById<Button>(R.id.change_button)

    // The policy's rules: too short, no upper-case, no digit, no special character; then a mismatch.
    newPassword.setText("weakpass")
    confirm.setText("weakpass")
    // The button state is read right after setText with no follow, so the check runs as the text
    // changes.
    assertFalse(change.isEnabled)
    val failed = screen.findViewById<TextView>(R.id.password_policy_failed).text.toString()
    // The failure text is passed as the assertion message, so a failed run shows which rules were
    // listed.
    assertTrue(failed, failed.contains("At least 1 upper-case letters") && failed.contains("At least 1 digits"))
    newPassword.setText("Newpass2!")
    // The new password now meets the policy, but the confirmation still holds the old text, so the
    // mismatch keeps the button disabled.
    assertFalse(change.isEnabled)

    confirm.setText("Newpass2!")
    assertTrue(change.isEnabled)
    change.performClick()
    val next = AppRunner.follow(screen, 10)

    assertTrue(server.requests.contains("POST /api/password"))
    // On to the configuration download (and from there the task list).
    assertTrue(next.javaClass.name, next is ConfigDownloadActivity || next is TaskListActivity)
    assertEquals("Newpass2!", SessionLocalDataSource.getInstance(null).lastPassword)
    // The users db now holds the new password for the offline login.
    assertNotNull(LoginService().loginOffline(LoginModel("ben@example.com", "Newpass2!", "demo-tenant-key-0001")))
    // A null result means the offline login refused the old password.
    assertNull(LoginService().loginOffline(LoginModel("ben@example.com", "Agent2pass!", "demo-tenant-key-0001")))
  }
}
