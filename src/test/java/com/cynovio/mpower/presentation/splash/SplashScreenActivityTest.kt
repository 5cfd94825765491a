/*
 * Launching through AppRunner, with no server involved, must end on LoginActivity with a base URL
 * and tenant key already in the session. These values come from the launch alone, and the login
 * tests overwrite the base URL afterwards. The app is closed after each test.
 */
package com.cynovio.mpower.presentation.splash

import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.presentation.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The launcher applies the remote config defaults and, without OTP, opens the login screen. */
@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {

  @After
  fun stop() {
    AppRunner.close()
  }

  @Test
  fun launcherAppliesDefaultsAndOpensLogin() {
    val screen = AppRunner.launch()

    assertEquals(LoginActivity::class.java, screen.javaClass)
    val session = SessionLocalDataSource.getInstance(null)
    assertEquals("http://127.0.0.1:8085", session.baseUrl)
    assertEquals("demo-tenant-key-0001", session.tenantKey)
  }
}
