package com.cynovio.mpower.presentation.login

import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.mpower.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tenantserver.TenantServer

/** J4 online login and J6 configuration download, from the launcher to the task list. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
  private lateinit var server: TenantServer

  @Before
  fun startServer() {
    server = TenantServer.start(0)
  }

  @After
  fun stop() {
    AppRunner.close()
    server.stop()
  }

  @Test
  fun onlineLoginDownloadsConfigurationAndOpensTaskList() {
    val screen = AppRunner.login(server, seconds = 60)

    assertEquals(TaskListActivity::class.java, screen.javaClass)
    val session = SessionLocalDataSource.getInstance(null)
    assertTrue(session.isLoggedIn)
    assertEquals("agent-1", session.agentId)
    assertTrue(server.requests.containsAll(listOf("GET /api/version", "POST /api/auth", "GET /api/auth/xsrf-token",
        "GET /api/sync/ref-data-value/remaining", "GET /api/agent/config-bundle")))
    assertFalse(SettingsLocalDataSource.getInstance().lastConfigModifiedDate.isNullOrEmpty())
  }
}
