package com.cynovio.mpower.presentation.login

import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.mpower.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tenantserver.TenantServer

/** J4: logging in against the tenant server. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
  private lateinit var server: TenantServer

  @Before
  fun startServer() {
    server = TenantServer.start(0)
  }

  @After
  fun stopServer() {
    server.stop()
  }

  @Test
  fun onlineLoginDownloadsConfigurationAndOpensTaskList() {
    val screen = AppRunner.login(server, seconds = 90)
    println("Screen: " + screen.javaClass.name + " " + AppRunner.texts(screen))
    println("Requests: " + server.requests)
    assertEquals(TaskListActivity::class.java, screen.javaClass)
  }
}
