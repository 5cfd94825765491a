/*
 * Robolectric tests of the ways a session ends. Each starts from AppRunner.login against the
 * rule's tenant server and is judged by the activity reached, the server's recorded requests and
 * the session's login flag. Whether DELETE /api/auth was sent tells a user's logout apart from a
 * timeout or a failed re-login; both of those must reach the login screen without it.
 */
package com.cynovio.mpower.presentation.logout

import android.content.res.Configuration
import android.os.Looper
import com.cynovio.holmes.R
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import com.cynovio.mpower.presentation.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tenantserver.TenantServer
import java.time.Duration

/** Logging out. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
  @get:Rule
  val running = TenantServerRule()
  /**
   * Read through the rule on each use, so after the last test replaces the rule's server, its
   * checks see the new one.
   */
  private val server get() = running.server

  @Test
  fun drawerLogoutSendsLocationsEndsServerSessionAndShowsLogin() {
    val list = AppRunner.login(server, seconds = 60)
    val screen = AppRunner.drawer(list, R.id.nav_logout, 10)
    assertEquals(LoginActivity::class.java, screen.javaClass)
    assertTrue(server.requests.contains("POST /api/agent/agent-location"))
    assertTrue(server.requests.contains("DELETE /api/auth"))
    assertFalse(SessionLocalDataSource.getInstance().isLoggedIn)
  }

  @Test
  fun turningTheDeviceDuringLogoutLogsOutOnce() {
    val list = AppRunner.login(server, seconds = 60)
    val logout = Robolectric.buildActivity(LogoutActivity::class.java, LogoutActivity.getDefaultIntent(list)).setup()
    // Changes the orientation while the logout is under way; unless the activity handles the
    // change itself, Robolectric recreates it.
    logout.configurationChange(Configuration(list.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
    val started = mutableListOf<String?>()
    // 40 rounds advance the main looper by 40 × 250 ms = 10 s and wait 40 × 50 ms = 2 s of real
    // time for work on other threads. Each round takes at most one started activity off the queue.
    repeat(40) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
      Thread.sleep(50)
      shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { started += it.component?.className }
    }
    assertEquals(1, started.count { it == LoginActivity::class.java.name })
    assertEquals(1, server.requests.count { it == "DELETE /api/auth" })
    logout.pause().stop().destroy()
  }

  @Test
  fun inactiveSessionTimesOutToLogin() {
    val list = AppRunner.login(server, seconds = 60)
    // A non-positive setting falls back to 15 minutes: 0 gives 900000 ms, and the looper is moved
    // on 901000 ms, one second past it.
    val timeout = SettingsLocalDataSource.getInstance().timeout.let { if (it <= 0) 15 * 60 * 1000L else it.toLong() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout + 1000))
    val screen = AppRunner.follow(list, 10)
    assertEquals(LoginActivity::class.java, screen.javaClass)
    // Only a user's logout ends the session on the server.
    assertFalse(server.requests.contains("DELETE /api/auth"))
  }

  @Test
  fun unauthorizedRequestWhoseReloginFailsLogsOut() {
    val list = AppRunner.login(server, seconds = 60)
    // The server forgets the session (restart) and the password was changed elsewhere.
    val port = server.url().substringAfterLast(':').toInt()
    server.stop()
    running.server = TenantServer.start(port)
    SessionLocalDataSource.getInstance().lastPassword = "Changed1!"
    val screen = AppRunner.drawer(list, R.id.nav_messaging, 10)
    assertEquals(LoginActivity::class.java, screen.javaClass)
    assertTrue(server.requests.containsAll(listOf("GET /api/message/contacts", "POST /api/auth")))
    assertFalse(server.requests.contains("DELETE /api/auth"))
  }
}
