/*
 * Builds and shows a short Snackbar with an optional action button. Callers set a message through
 * the chaining setMessage methods, then call show, which attaches the Snackbar to the
 * android.R.id.content view. The constructors accept an activity or either kind of fragment, with
 * or without an Action.
 */
package com.cynovio.holmes.commons.ui.notification

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.view.View

import com.cynovio.holmes.commons.ParentAware

class SnackBarNotification : ParentAware, InAppNotification {

    class Action {
        val text: String
        val listener: View.OnClickListener

        constructor(text: String, listener: View.OnClickListener) {
            this.text = text
            this.listener = listener
        }

        /**
         * Resolves the label from the string resource immediately, using the given context.
         */
        constructor(@StringRes textRes: Int, listener: View.OnClickListener, context: Context) {
            text = context.getString(textRes)
            this.listener = listener
        }
    }

    private var message: String? = null
    private var action: Action? = null

    constructor(activity: Activity) : super(activity)
    constructor(fragment: android.support.v4.app.Fragment) : super(fragment)
    constructor(fragment: Fragment) : super(fragment)

    constructor(activity: Activity, action: Action) : super(activity) {
        this.action = action
    }
    constructor(fragment: android.support.v4.app.Fragment, action: Action) : super(fragment) {
        this.action = action
    }
    constructor(fragment: Fragment, action: Action) : super(fragment) {
        this.action = action
    }

    /**
     * Returns this so show can be chained directly after it.
     */
    override fun setMessage(@StringRes messageRes: Int): InAppNotification {
        message = context.getString(messageRes)
        return this
    }

    override fun setMessage(message: String): InAppNotification {
        this.message = message
        return this
    }

    override fun show() {
        var snackbar: Snackbar? = null
        // A null or empty message leaves snackbar null, so show does nothing and any action is
        // dropped.
        message?.takeIf { it.isNotEmpty() }?.apply {
            val view = findViewById(android.R.id.content)
            snackbar = Snackbar.make(view, this, Snackbar.LENGTH_SHORT)
        }
        // Copies the mutable property into a local so it can be smart-cast to non-null.
        val finalAction = action
        if (snackbar != null && finalAction != null) {
            snackbar?.setAction(finalAction.text, finalAction.listener)
        }
        snackbar?.show()
    }

}
