/*
 * Opens the shared task list screen in its outgoing mode. The activity reuses TaskListActivity,
 * and only marks the outgoing navigation entry as selected.
 */
package com.cynovio.holmes.presentation.outgoing

import android.content.Context
import android.content.Intent

import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule

/**
 * A task list page with [TaskListTypeRule.OUTGOING] rule.
 */
class OutgoingActivity : TaskListActivity() {

    override var selectedMenu: Int = R.id.nav_outgoing

    companion object {
        /**
         * @return Default [Intent] for this activity.
         */
        fun getDefaultIntent(context: Context): Intent {
            val intent = Intent(context, OutgoingActivity::class.java)
            // The launch intent carries TaskListTypeRule.OUTGOING's value under EXTRA_SCREEN_TYPE,
            // so every caller should build it here.
            intent.putExtra(EXTRA_SCREEN_TYPE, TaskListTypeRule.OUTGOING.value)
            return intent
        }
    }
}
