/*
 * Shows the no-access screen, whose log-out button posts a LogoutEvent with trigger NO_ACCESS on
 * the shared EventBus. The layout is inflated only on the first onCreateView and kept in a field,
 * so later calls return the same view and just set its click listener again.
 */
package com.cynovio.holmes.presentation.config

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.presentation.LogoutEvent
import com.google.common.eventbus.EventBus

class NoAccessFragment: Fragment() {
    /**
     * Taken once, when the fragment is constructed, from the factory's single instance.
     */
    private val eventBus: EventBus = EventBusFactory.getInstance().eventBus

    private var logOutBtn: Button? = null

    private var noAccessView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (noAccessView == null) {
            // Passing false leaves attaching the view to the fragment host.
            noAccessView = inflater.inflate(R.layout.fragment_no_access, container, false)
        }

        logOutBtn = noAccessView!!.findViewById(R.id.btnLogOut)
        logOutBtn!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                eventBus.post(LogoutEvent(LogoutEvent.Trigger.NO_ACCESS))
            }
        })

        return noAccessView
    }
}
