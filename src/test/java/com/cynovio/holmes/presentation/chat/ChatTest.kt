/*
 * Robolectric tests for messaging against the tenant test server: polling, sending in a chat and
 * handling push messages. Services the app starts are run explicitly through
 * ServiceRunner.runStarted, and AppRunner.follow lets the screens settle after each step. Incoming
 * messages are seeded into server.messages and read back through MessageService, while pushes are
 * delivered by starting the receiver service directly with a messaging intent.
 */
package com.cynovio.holmes.presentation.chat

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ListView
import com.cynovio.holmes.R
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.service.ServiceRunner
import com.cynovio.holmes.service.fcm.FCMMessageReceiverService
import com.cynovio.holmes.service.intent.MessagePollService
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Chat and push messages. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  /**
   * Builds an unread message from agent-2 to agent-1 in the JSON shape the server keeps in
   * server.messages.
   */
  private fun serverMessage(id: Int, content: String) = JsonObject().apply {
    addProperty("id", id); addProperty("fromId", "agent-2"); addProperty("toId", "agent-1")
    addProperty("content", content); addProperty("timestamp", "2026-12-17T06:00:00.000Z"); addProperty("read", false)
  }

  @Test
  fun contactsSendAndPollUnread() {
    val list = AppRunner.login(server, seconds = 60)
    // The poll service the login starts asks the server for unread messages.
    val services = ServiceRunner.runStarted()
    assertTrue(MessagePollService::class.java in services)
    AppRunner.follow(list, 3)
    assertTrue(server.requests.any { it.startsWith("GET /api/message/") && it.endsWith("/conversations/unread") })

    val contacts = AppRunner.drawer(list, R.id.nav_messaging, 3)
    assertEquals(MessagingContactsActivity::class.java, contacts.javaClass)
    assertTrue(AppRunner.texts(contacts).contains("Ben Cruz"))

    // The message is added before the chat opens so that the chat's poll finds it unread.
    server.messages.add(serverMessage(900, "Are you on site?"))
    val contactList = contacts.findViewById<ListView>(R.id.contact_list)
    // Position 0 is the first contact, the one whose chat then shows agent-2's message.
    contactList.performItemClick(null, 0, 0)
    val chat = AppRunner.follow(contacts, 5)
    assertEquals(MessagingChatActivity::class.java, chat.javaClass)
    // The unread message is polled, shown and marked read.
    assertTrue(AppRunner.texts(chat).contains("Are you on site?"))
    // The stored message must have its read flag set once the chat has shown it.
    assertTrue(MessageService().getMessages("agent-2")!!.first { it.id == 900 }.read!!)

    chat.findViewById<EditText>(R.id.chat_content).setText("On my way")
    chat.findViewById<android.view.View>(R.id.send_messaging_button).performClick()
    AppRunner.follow(chat, 3)
    // The sent message is expected to be the last one the server received.
    val sent = server.messages.last()
    assertEquals("On my way", sent.get("content").asString)
    assertEquals("agent-2", sent.get("toId").asString)
    assertTrue(AppRunner.texts(chat).contains("On my way"))
  }

  @Test
  fun pushMessagesAndToken() {
    // The push token made when the app started is kept and registered for the agent at login.
    ServiceRunner.runStarted()
    val list = AppRunner.login(server, seconds = 60)
    assertEquals(FirebaseInstanceId.getInstance().token, server.registrationIds["agent-1"])
    // Empties the queue of started services so that the task download checked later is the only
    // service started by the task push.
    while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedService != null) Unit

    // A chat push is saved.
    push(Bundle().apply {
      putString("FromId", "agent-2"); putString("MessageId", "901"); putString("Message", "Call me")
      putString("Timestamp", "2026-12-17T06:00:00.000Z")
    })
    AppRunner.follow(list, 2)
    assertTrue(MessageService().getMessages("agent-2")!!.any { it.id == 901 && it.content == "Call me" })

    // A task push starts the task download.
    push(Bundle().apply { putString("Message", "New task assigned") })
    AppRunner.follow(list, 2)
    assertEquals(listOf(TaskDownloadService::class.java), ServiceRunner.runStarted())
    AppRunner.follow(list, 3)
    assertTrue(server.requests.contains("GET /api/agent/agent-1/tasks/stub"))
  }

  private fun push(data: Bundle) {
    val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data)
        .setClassName(RuntimeEnvironment.getApplication(), FCMMessageReceiverService::class.java.name)
    // Creates the receiver service and delivers the intent through onStartCommand with flags 0 and
    // start id 1.
    Robolectric.buildService(FCMMessageReceiverService::class.java, intent).create().startCommand(0, 1)
    // Waits half a second so that any work the service handed off its calling thread can finish
    // before the next assertions.
    Thread.sleep(500)
  }
}
