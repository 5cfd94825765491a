/*
 * Shows a chat conversation with one contact and lets the user send messages to them. The activity
 * loads stored messages through MessageService, rebuilds the whole conversation view from them and
 * marks them as read. Sending runs MessageSendingUseCase; its result is posted as a success or
 * failure event, and this activity's Guava event bus handlers react to it. While the activity is
 * started, a Timer runs MessagePollUseCase at a remotely configured rate. While it is resumed, a
 * broadcast receiver reloads the list. The send button stays disabled from each send until its
 * success or failure event arrives.
 */
package com.cynovio.holmes.presentation.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.MessageDownloadSuccessEvent
import com.cynovio.holmes.broadcast.event.MessagingSendFailedEvent
import com.cynovio.holmes.broadcast.event.MessagingSendSuccessEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.android.registerAppReceiver
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.domain.usecase.message.MessagePollUseCase
import com.cynovio.holmes.domain.usecase.message.MessageSendingUseCase
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.service.ContactService
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.google.common.eventbus.Subscribe

import java.sql.SQLException
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class MessagingChatActivity : BaseActivity() {
    private var messageService: MessageService? = null
    /**
     * Set to an empty list in onCreate and replaced by every successful database load; rendering
     * and read-marking both use this list.
     */
    private var messages: List<Message>? = null

    private var sendButton: ImageButton? = null

    private var useCaseHandler: UseCaseHandler? = null
    private var messageSendingUseCase: MessageSendingUseCase? = null
    private var messagePollUseCase: MessagePollUseCase? = null
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    /**
     * Created anew in each onStart, because a java.util.Timer cannot schedule tasks again once it
     * has been cancelled in onStop.
     */
    private var timer: Timer? = null

    private var selectedContactId: String? = null
    private var selectedContactName: String? = null
    /**
     * True when the launch extras carry a "Message" string, as set in onCreate.
     */
    internal var isMessageFromNotif = false
    private lateinit var contentView: EditText

    private val sendButtonOnClickListener = View.OnClickListener {
        // The button is disabled right away so that a second tap can't send the same text twice;
        // only onMessagingSendFailedEvent re-enables it.
        sendButton = findViewById<ImageButton>(R.id.send_messaging_button)
        sendButton!!.isEnabled = false

        val message = Message()
        message.userId = selectedContactId
        message.content = contentView.text.toString()
        // Builds the sender as "last, first" from the session, so a last name of "Lee" and a first
        // name of "Sam" give "Lee, Sam".
        message.from = String.format("%s, %s", sessionPreferences!!.lastName, sessionPreferences!!.firstName)
        message.fromId = sessionPreferences!!.agentId
        // The contact id fills both toId and userId, while the recipient name is the contact's
        // email address as set in onCreate.
        message.to = selectedContactName
        message.toId = selectedContactId
        message.read = false

        Logger.i(TAG, "Sending message..")

        useCaseHandler?.execute(messageSendingUseCase!!, UseCaseRequest(message), object : UseCaseCallback<UseCaseResponse<Message>> {

            override fun onSuccess(response: UseCaseResponse<Message>?) {
                val result = response?.responseValue
                // The callback does not touch views; it hands the result to
                // onMessagingSendSuccessEvent through the event bus.
                EventBusFactory.getInstance().eventBus.post(object : MessagingSendSuccessEvent {
                    override val message: Message?
                        get() {
                            return result

                        }
                })
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, "Error sending message " + error.message)
                ToastManager.showToast(context, R.string.toast_network_error)
                EventBusFactory.getInstance().eventBus.post(object : MessagingSendFailedEvent() {

                })
            }
        })


    }

    private val textChangedListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // The button is enabled only when there is text: typing "a" enables it, and clearing
            // to "" disables it again.
            sendButton!!.isEnabled = s.toString().length > 0
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    private val newMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "Broadcast message received. Action = " + intent.action!!)
            Logger.i(TAG, "Updating messages..")

            renderConversations()
            // The message list was just reloaded by renderConversations, so the freshly loaded
            // messages are the ones marked as read.
            getMessageService().markAllMessagesAsRead(messages!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        useCaseHandler = InjectionCore.provideUseCaseHandler()
        messageSendingUseCase = InjectionCore.provideMessageSendingUseCase(context)
        messagePollUseCase = InjectionCore.provideMessagePollUseCase(context)
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()

        setContentView(R.layout.activity_message_chat)
        Logger.i(TAG, "Create activity = Messaging")
        messages = ArrayList()
        contentView = findViewById(R.id.chat_content)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val extras = intent.extras
        // The extras must be present, or the !! throws; "FromId" is only the fallback used when no
        // contact id extra is given.
        val fromId = extras!!.getString("FromId")

        isMessageFromNotif = extras.getString("Message") != null

        // An empty or missing EXTRA_CONTACT_ID falls back to fromId, so both kinds of launch
        // resolve to one contact id.
        selectedContactId = if (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_CONTACT_ID)))
            intent.getStringExtra(EXTRA_CONTACT_ID)
        else
            fromId

        val contact = contactService!!.getContactById(selectedContactId!!)
        if (contact != null) {
            selectedContactName = contact.emailAddress
            // The text watcher and focus are set up only for a contact that is not the system
            // account; the system contact gets a dimmed, disabled input instead. The send button
            // then stays disabled, because nothing ever enables it.
            if (contact.emailAddress != resources.getString(R.string.system_email)) {

                contentView.isFocusableInTouchMode = true
                contentView.requestFocus()
                contentView.addTextChangedListener(textChangedListener)

                supportActionBar!!.title = contact.fullName
            } else {
                contentView.hint = ""
                contentView.isEnabled = false
                contentView.alpha = 0.5f
            }
        }

        Logger.i(TAG, "Loading messages from " + selectedContactName + "..")

        // The send button is wired after the text watcher is attached; the watcher only fires on
        // edits made after onCreate, so it never finds sendButton null.
        renderConversations()
        initSendMessageButton()
    }

    override fun onStart() {
        super.onStart()
        val pollRate = remoteConfigDataSource?.messagePollIntervalConversation
        // Timer.schedule rejects a period that is not positive, so a missing or zero rate simply
        // turns polling off.
        if (pollRate != null && pollRate > 0) {
            timer = Timer()
            // A delay of 0 polls at once, then repeats every pollRate milliseconds on the Timer's
            // own background thread.
            timer?.schedule(MessagePollTask(), 0, pollRate)
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("com.cynovio.holmes.NOTIFICATION_MESSAGE_COUNT")
        // The receiver is registered in onResume and unregistered in onPause, so updates reach the
        // screen only while it is in the foreground. The two calls must stay paired, since
        // unregistering a receiver that isn't registered throws.
        registerAppReceiver(newMessageReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(newMessageReceiver)
    }

    override fun onStop() {
        super.onStop()
        timer?.cancel()
    }

    /**
     * Load messages with the selected contact and display them
     */
    private fun renderConversations() {

        Logger.i(TAG, "Loading messages from db..")

        try {
            // On SQLException, messages keeps its previous value and the user sees a dialog with
            // the error text.
            messages = getMessageService().getMessages(selectedContactId!!)
            renderMessageList()
        } catch (e: SQLException) {
            Logger.e(TAG, "Error loading messages.", e)
            AlertManager.showMessageDialog(this,
                    resources.getString(R.string.error_title_database),
                    e.message ?: "Error loading messages")
        }

    }

    /**
     * Display conversation
     */
    private fun renderMessageList() {
        val messageList = findViewById<LinearLayout>(R.id.conversation_list)
        // The rebuild is posted to the UI thread so this method can be called from event handlers
        // or other threads that are not the main thread.
        runOnUiThread(object : Runnable {
            override fun run() {

                // Every row is dropped and rebuilt from messages on each render, so repeated
                // renders never duplicate rows.
                messageList.removeAllViewsInLayout()

                if (messages != null) {
                    for (message in messages!!) {
                        messageList.addView(createConversationRow(message))
                    }
                    messageList.refreshDrawableState()
                    getMessageService().markAllMessagesAsRead(messages!!)
                }

            }
        })
    }

    /**
     * Create a conversation row from template
     * @param message The current message
     * @return A newly built view
     */
    private fun createConversationRow(message: Message): View {
        val row: RelativeLayout
        // Messages sent by the selected contact use the left-hand row layout; every other message,
        // including the user's own, uses the right-hand one.
        if (selectedContactId == message.fromId) {
            row = layoutInflater.inflate(R.layout.messaging_chat_row_left, null) as RelativeLayout
        } else {
            row = layoutInflater.inflate(R.layout.messaging_chat_row_right, null) as RelativeLayout
        }

        val contentText = row.findViewById<TextView>(R.id.content)
        val timeStampText = row.findViewById<TextView>(R.id.timeStamp)

        contentText.text = message.content
        val timestamp = message.timestamp
        // Passes both the age in milliseconds and the original time, so a message stamped 90
        // seconds ago gives 90000. A null timestamp throws here.
        timeStampText.text = DateTimeUtil.getMessageTimeStamp(Date().time - timestamp!!.time, timestamp)

        val sent = row.findViewById<TextView>(R.id.delivered)
        // The null check lets a row layout with no delivered view still render.
        if (sent != null)
            sent.visibility = if (message.isSent) View.VISIBLE else View.GONE // Show delivery status

        return row
    }

    /**
     * Creates the service lazily on first use and keeps it for later calls.
     */
    private fun getMessageService(): MessageService {
        if (messageService == null) {
            messageService = MessageService()
        }
        return messageService as MessageService
    }

    private fun initSendMessageButton() {
        sendButton = findViewById<ImageButton>(R.id.send_messaging_button)
        sendButton!!.setOnClickListener(sendButtonOnClickListener)
        sendButton!!.isEnabled = false
    }

    @Subscribe
    fun onMessageDownloadSuccess(event: MessageDownloadSuccessEvent) {
        // The batch is saved before reloading, because the displayed list always comes from the
        // database and not from the event itself.
        getMessageService().saveBatch(event.messages!!)
        renderConversations()

    }

    @Subscribe
    fun onMessagingSendFailedEvent(event: MessagingSendFailedEvent) {
        sendButton!!.isEnabled = true
    }

    @Subscribe
    fun onMessagingSendSuccessEvent(event: MessagingSendSuccessEvent) {

        try {
            Logger.i(TAG, "Message Sent")
            // The field is cleared first; the text watcher then sees an empty string and keeps the
            // button disabled.
            contentView.setText("")
            renderConversations()
            renderMessageList()
            sendButton!!.isEnabled = false

            val message = event.message!!
            // The sent message is stored under the sender's id as already read and sent, so the
            // re-render after saving shows its delivered marker.
            message.userId = message.fromId
            message.read = true
            message.isSent = true
            getMessageService().save(message)
            renderConversations()

        } catch (e: SQLException) {
            Logger.e(TAG, "Message Not Sent.", e)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false means no options menu is shown for this screen.
        return false
    }

    inner class MessagePollTask : TimerTask() {
        override fun run() {
            // Runs the poll use case with no callback; nothing here handles its result directly.
            useCaseHandler?.execute(messagePollUseCase!!)
        }
    }

    companion object {

        val EXTRA_CONTACT_ID = "com.cynovio.holmes.EXTRA_CONTACT_ID"
        val EXTRA_CONTACT_NAME = "com.cynovio.holmes.EXTRA_CONTACT_NAME"
        val EXTRA_CONTACT_EMAIL = "com.cynovio.holmes.EXTRA_CONTACT_EMAIL"

        private val TAG = MessagingChatActivity::class.java.simpleName

        /**
         * Requires contact.id to be non-null; the display name is looked up through the given
         * ContactService and not taken from the contact.
         */
        fun getIntent(contact: UserContact, context: Context, contactService: ContactService): Intent {
            val intent = Intent(context, MessagingChatActivity::class.java)
            intent.putExtra(EXTRA_CONTACT_ID, contact.id)
            intent.putExtra(EXTRA_CONTACT_NAME, contactService.getUserName(contact.id!!))
            intent.putExtra(EXTRA_CONTACT_EMAIL, contact.emailAddress)
            return intent
        }

        fun getIntent(context: Context, messageSenderId: String, messageSender: String, messageSenderEmail: String?): Intent {
            val intent = Intent(context, MessagingChatActivity::class.java)
            intent.putExtra(EXTRA_CONTACT_ID, messageSenderId)
            intent.putExtra(EXTRA_CONTACT_NAME, messageSender)
            // The email extra is added only when a sender email is given, so readers of the intent
            // must allow for it being absent.
            if (messageSenderEmail != null) {
                intent.putExtra(EXTRA_CONTACT_EMAIL, messageSenderEmail)
            }
            return intent
        }
    }
}
