package com.cynovio.mpower.presentation.login

import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Online login and configuration download, from the launcher to the task list. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  @Test
  fun onlineLoginDownloadsConfigurationAndOpensTaskList() {
    // Sixty seconds leaves time for the configuration download screen to pass on to the task list.
    val screen = AppRunner.login(server, seconds = 60)

    assertEquals(TaskListActivity::class.java, screen.javaClass)
    val session = SessionLocalDataSource.getInstance(null)
    assertTrue(session.isLoggedIn)
    assertEquals("agent-1", session.agentId)
    // containsAll ignores order and any other requests.
    assertTrue(server.requests.containsAll(listOf("GET /api/version", "POST /api/auth", "GET /api/auth/xsrf-token",
        "GET /api/sync/ref-data-value/remaining", "GET /api/agent/config-bundle")))
    assertFalse(SettingsLocalDataSource.getInstance().lastConfigModifiedDate.isNullOrEmpty())
  }
}
