/*
 * Shows the stored contacts in onCreate, then downloads them each time the screen starts. A
 * successful download replaces the stored contacts through contactService, and the list is
 * redrawn. renderContacts is the only place the adapter and the empty indicator change, and it
 * always reads from contactService rather than from the download result. contactService is
 * dereferenced with !! at each use, so it must be non-null from onCreate on.
 */
package com.cynovio.holmes.presentation.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.util.InjectionCore

/**
 * Lists the chat contacts. The stored contacts show at once; the list is then downloaded, stored
 * and shown again. Tapping a contact opens the chat with that contact.
 */
class MessagingContactsActivity : BaseActivity() {

    /**
     * Both lateinit views and the adapter are set in onCreate before renderContacts first reads
     * them.
     */
    private lateinit var contactListView: ListView
    private var emptyView: View? = null
    private lateinit var contactAdapter: ArrayAdapter<UserContact>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging_contacts)
        Logger.i(TAG, "Create activity = Contacts")
        val delegate = DrawerDelegate(InjectionCore.provideUseCaseHandler(), InjectionCore.provideAllTaskScreenUseCase(), InjectionCore.provideGetAllUnreadMessageUseCase(context), InjectionCore.provideGetAllWebViewUseCase(), SessionLocalDataSource.getInstance())
        delegate.initializeDrawer(this, R.id.toolbar_messaging_contacts, R.layout.activity_messaging_contacts, R.id.nav_messaging)

        emptyView = findViewById(R.id.empty_list_indicator)
        contactListView = findViewById(R.id.contact_list)
        // UserContact.toString gives the full name shown in each row.
        contactAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<UserContact>())
        contactListView.adapter = contactAdapter
        // position indexes the adapter, which renderContacts fills in the order contactService
        // returns.
        contactListView.setOnItemClickListener { _, _, position, _ ->
            val contact = contactAdapter.getItem(position)
            if (contact != null) {
                startActivity(MessagingChatActivity.getIntent(contact, this, contactService!!))
            }
        }
        // Stored contacts appear before any download, so the screen is filled even offline.
        renderContacts()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including on return from a chat, so the list is refreshed each time
        // the screen becomes visible.
        downloadContacts()
    }

    private fun downloadContacts() {
        InjectionCore.provideUseCaseHandler().execute(InjectionCore.provideDownloadContactUseCase(),
                object : UseCaseCallback<UseCaseResponse<List<UserContact>>> {
                    override fun onSuccess(response: UseCaseResponse<List<UserContact>>?) {
                        // A missing response or value leaves the list unchanged.
                        val contacts = response?.responseValue ?: return
                        // The stored contacts are replaced by the downloaded list.
                        contactService!!.updateContacts(contacts)
                        // Redraws from contactService, so the screen shows what was stored, not
                        // the raw download.
                        renderContacts()
                    }

                    override fun onFailure(error: Exception) {
                        // Offline or failed download: the stored contacts stay on screen.
                        Logger.w(TAG, "Error downloading contacts: ${error.message}")
                    }
                })
    }

    private fun renderContacts() {
        val contacts = contactService!!.getContacts()
        // Clearing before addAll replaces the rows instead of appending; an empty list shows the
        // empty indicator in their place.
        contactAdapter.clear()
        contactAdapter.addAll(contacts)
        contactAdapter.notifyDataSetChanged()
        emptyView?.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {

        private val TAG = MessagingContactsActivity::class.java.simpleName

        fun getDefaultIntent(context: Context): Intent {
            return Intent(context, MessagingContactsActivity::class.java)
        }
    }
}
