package com.cynovio.holmes.widget

import android.app.Activity
import android.app.AlertDialog
import android.support.design.widget.TextInputLayout
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.security.TOTP
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Verifying a mobile number in a form by an OTP requested from the tenant server. */
@RunWith(RobolectricTestRunner::class)
class FormMobileNoWithOTPTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  /** Creates a Survey task and opens its form, which has the mobile number field. */
  private fun surveyForm(): Activity {
    val list = AppRunner.login(server, seconds = 60)
    list.findViewById<View>(R.id.btn_tasklist_create).performClick()
    // follow runs for up to 3 seconds and returns the screen that lists the task types.
    val types = AppRunner.follow(list, 3)
    (viewWithText(types.window.decorView, "Survey")!!.parent as View).performClick()
    val detail = AppRunner.follow(types, 5)
    detail.findViewById<View>(R.id.header_container).performClick()
    return AppRunner.follow(detail, 5)
  }

  @Test
  fun mobileNumberIsVerifiedWithTheRequestedOtp() {
    val form = surveyForm()
    // The hint may end with an asterisk and spaces, for example "Mobile number *", so these are
    // trimmed before the exact match.
    val layout = AppRunner.views(form.window.decorView).filterIsInstance<TextInputLayout>().first { it.hint.toString().trimEnd('*', ' ') == "Mobile number" }
    // Climbs the parents from the input layout to the nearest ancestor that also holds the
    // validate label, so the click below reaches this field's own label.
    val widget = generateSequence(layout as View) { it.parent as? View }.first { it.findViewById<View>(R.id.lbl_validate_mobile_number) != null }
    val number = "+639171234567"
    layout.editText!!.setText(number)
    widget.findViewById<View>(R.id.lbl_validate_mobile_number).performClick()
    AppRunner.follow(form, 2)
    // The server records each number it is asked to send an OTP to, so exactly one request, for
    // this number, is expected.
    assertEquals(listOf(number), server.otpRequests)

    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    assertTrue(dialog.isShowing)
    val otp = dialog.findViewById<EditText>(R.id.txt_mobile_number_otp)
    // Picks "000000" unless that is the current code, in which case it picks "111111", so the
    // entry is always wrong.
    otp.setText("000000".takeIf { it != code(number) } ?: "111111")
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    AppRunner.follow(form, 1)
    // A wrong code keeps the dialog open and shows the error on the OTP input layout.
    assertTrue(dialog.isShowing)
    assertEquals(form.getString(R.string.dialog_otp_incorrect_otp), dialog.findViewById<TextInputLayout>(R.id.txt_mobile_number_otp_input_layout).error.toString())

    otp.setText(code(number))
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    AppRunner.follow(form, 1)
    assertFalse(dialog.isShowing)
    // Once verified, the field is locked and still holds the number entered.
    assertFalse(layout.editText!!.isEnabled)
    assertEquals(number, layout.editText!!.text.toString())
  }

  /** The code the SMS gateway would send: TOTP of the tenant's OTP key and the number. */
  private fun code(number: String): String {
    val settings = SettingsLocalDataSource.getInstance()
    // The code comes from the current clock and the tenant's step, length and key, read from the
    // local settings; the key and the number are joined by '%'.
    return TOTP(settings.otpLength).generateCurrentNumber(System.currentTimeMillis(), "${settings.otpKey}%$number", "HmacSHA1", settings.otpTimeStepInSeconds)
  }


  /**
   * Searches depth-first through the view and its children and returns the first TextView whose
   * text matches exactly.
   */
  private fun viewWithText(view: View, text: String): View? =
      AppRunner.views(view).firstOrNull { it is TextView && it.text.toString() == text }
}
