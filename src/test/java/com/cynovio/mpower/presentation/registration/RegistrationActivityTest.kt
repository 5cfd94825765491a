/*
 * Robolectric tests of device registration and of a login with a stored device id. They run
 * against a LicenseServer started before each test and stopped after it, alongside the rule's
 * tenant server. Remote config defaults tell the app where the licence calls go. startServer
 * therefore idles the main looper first, so the app applies its own defaults, and only then sets
 * ours over them. open starts RegistrationActivity by its default intent, and mobileScreen
 * switches it to the mobile-number form. The tests then read toasts, field errors, view
 * visibility, the session singleton and the recorded requests.
 */
package com.cynovio.mpower.presentation.registration

import android.content.Intent
import android.support.design.widget.TextInputLayout
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.presentation.about.TextReaderActivity
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.R
import com.cynovio.mpower.TenantServerRule
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tenantserver.LicenseServer

/** Registering the device by OTP, and a registered device's login, against the licence server (which refuses); the footer links. */
@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private lateinit var licence: LicenseServer
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun startServer() {
    // Port 0; the address in use is read back through url() when the remote config is set.
    licence = LicenseServer.start(0)
    // The app applies its remote config defaults once the main looper runs; set ours after that.
    shadowOf(Looper.getMainLooper()).idle()
    pointAtLicenceServer()
  }

  /** Remote config (as the app reads it) points the auth calls at the stand-in. */
  private fun pointAtLicenceServer(hasOtp: Boolean = false) {
    // has_otp is false unless asked for. cormant_url is the value the company-link test expects
    // back as the browser intent's data.
    FirebaseRemoteConfig.getInstance().setDefaults(mapOf(
        "auth_url" to licence.url(), "auth_client_id" to "android", "auth_client_secret" to "secret",
        "privacy_policy_shown" to true, "cormant_url" to "http://127.0.0.1:9/web/company", "has_otp" to hasOtp))
  }

  @After
  fun stopServer() {
    licence.stop()
  }

  /** Opens registration by the intent the app uses when OTP mode has no device id. */
  private fun open(): RegistrationActivity =
      AppRunner.follow(AppRunner.start(RegistrationActivity.getDefaultIntent(app)), 1) as RegistrationActivity

  /**
   * The mode button switches the same activity, so the number field is looked up in it rather than
   * in what follow returns.
   */
  private fun mobileScreen(activity: RegistrationActivity): TextInputLayout {
    activity.findViewById<Button>(R.id.btn_id_mobile_number).performClick()
    AppRunner.follow(activity, 1)
    return activity.findViewById(R.id.input_number)
  }

  @Test
  fun otpRequestRefusedByLicenceServerIsShown() {
    val activity = open()
    val number = mobileScreen(activity)
    number.editText!!.setText("+639171234567")
    activity.findViewById<Button>(R.id.btn_id).performClick()
    AppRunner.follow(activity, 5)

    assertEquals("This device can't be registered: the licence server refused it.", ShadowToast.getTextOfLatestToast())
    val session = SessionLocalDataSource.getInstance(null)
    // The number is kept in the session even though the licence server refused it, while no OTP
    // request id is stored.
    assertEquals("+639171234567", session.userKey)
    assertTrue(session.otpRequestId.isNullOrEmpty())
    // Still on the number screen, form shown again, no OTP screen.
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.relative_user_key_id).visibility)
    assertEquals(View.GONE, activity.findViewById<View>(R.id.registration_status_progress).visibility)
    assertEquals(View.GONE, activity.findViewById<View>(R.id.input_otp).visibility)

    // An e-mail address is refused alike.
    activity.findViewById<TextView>(R.id.go_back_link).performClick()
    AppRunner.follow(activity, 1)
    activity.findViewById<Button>(R.id.btn_id_email_address).performClick()
    AppRunner.follow(activity, 1)
    activity.findViewById<TextInputLayout>(R.id.input_email).editText!!.setText("agent1@example.com")
    // Both attempts give the same text, so without the reset the check below would also pass on
    // the first attempt's toast.
    ShadowToast.reset()
    activity.findViewById<Button>(R.id.btn_id).performClick()
    AppRunner.follow(activity, 5)
    assertEquals("This device can't be registered: the licence server refused it.", ShadowToast.getTextOfLatestToast())
    assertEquals("agent1@example.com", session.userKey)
  }

  /** With OTP on, a stored device id is authenticated at login; the refusal clears it and sends the device to registration. */
  @Test
  fun storedDeviceIsRefusedAtLogin() {
    // The started block switches OTP on and stores a device id for the login that follows.
    val screen = AppRunner.login(running.server, started = {
      pointAtLicenceServer(hasOtp = true)
      SessionLocalDataSource.getInstance(null).deviceId = "device-0001"
    })
    assertEquals(RegistrationActivity::class.java, screen.javaClass)
    assertNull(SessionLocalDataSource.getInstance(null).deviceId)
    // An empty list shows the refusal came before any call to the tenant server.
    assertEquals(listOf<String>(), running.server.requests)
  }

  @Test
  fun emptyNumberAndBadEmailAreRejectedWithoutRequest() {
    val activity = open()
    val number = mobileScreen(activity)
    // No follow before the check: the empty-number error is set by the click itself.
    activity.findViewById<Button>(R.id.btn_id).performClick()
    assertEquals(app.getString(R.string.reg_mobile_empty_mobile), number.error.toString())

    activity.findViewById<TextView>(R.id.go_back_link).performClick()
    AppRunner.follow(activity, 1)
    activity.findViewById<Button>(R.id.btn_id_email_address).performClick()
    AppRunner.follow(activity, 1)
    val email = activity.findViewById<TextInputLayout>(R.id.input_email)
    email.editText!!.setText("not-an-address")
    activity.findViewById<Button>(R.id.btn_id).performClick()
    AppRunner.follow(activity, 1)
    assertEquals(app.getString(R.string.error_invalid_email_login), email.error.toString())
    // A null latest toast shows the bad address gave no request and no refusal message.
    assertEquals(null, ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun termsPageAndCompanySiteOpenFromTheLinks() {
    val activity = open()
    activity.findViewById<TextView>(R.id.link_terms_and_conditions).performClick()
    val reader = AppRunner.follow(activity, 1)
    assertEquals(TextReaderActivity::class.java, reader.javaClass)
    assertEquals(app.getString(R.string.activity_title_terms_and_conditions), reader.title.toString())
    val page = reader.findViewById<WebView>(R.id.text_value)
    // The terms page is loaded into the WebView by taking the content string as its URL.
    assertEquals(app.getString(R.string.content_terms_and_conditions), shadowOf(page).lastLoadedUrl)

    activity.findViewById<TextView>(R.id.link_cormant).performClick()
    // The company link starts a view intent whose data is the cormant_url set in
    // pointAtLicenceServer.
    val browser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)
    assertEquals("http://127.0.0.1:9/web/company", browser.dataString)
  }
}
