package com.cynovio.holmes.presentation

import android.support.v4.app.Fragment
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource

/**
 * Base of the app's fragments: gives them the session values and, while started, delivers the
 * events of the shared bus to their @Subscribe methods (as BaseActivity does for activities).
 */
abstract class BaseFragment : Fragment() {

    val eventBus = EventBusFactory.getInstance().eventBus

    /**
     * Usable at any point of the life cycle; before the fragment is attached the application
     * context backs it.
     */
    val sessionPreferences: SessionValuesDataSource
        get() = SessionLocalDataSource.getInstance(context)

    override fun onStart() {
        super.onStart()
        eventBus.register(this)
    }

    override fun onStop() {
        eventBus.unregister(this)
        super.onStop()
    }
}
