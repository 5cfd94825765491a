/*
 * TaskListActivity variant for the history screen. It marks the history menu entry as selected,
 * and getDefaultIntent builds its start intent with the HISTORY list type stored under
 * EXTRA_SCREEN_TYPE.
 */
package com.cynovio.holmes.presentation.history

import android.content.Context
import android.content.Intent

import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule

class HistoryActivity : TaskListActivity() {
    override var selectedMenu: Int = R.id.nav_history

    companion object {
        fun getDefaultIntent(context: Context): Intent {
            val intent = Intent(context, HistoryActivity::class.java)
            intent.putExtra(EXTRA_SCREEN_TYPE, TaskListTypeRule.HISTORY.value)
            return intent
        }
    }
}
