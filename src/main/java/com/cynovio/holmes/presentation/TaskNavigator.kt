/*
 * Declares the callbacks a task screen's host implements to toggle or add action buttons and
 * menus, finish, or open the task list.
 */
package com.cynovio.holmes.presentation

interface TaskNavigator {
    fun finish()

    fun toggleActionBarMenuEnabled(enabled: Boolean)

    fun toggleActionButtonEnabled(enabled: Boolean)

    fun addActionButton(label: String, isOnlineOnly: Boolean)

    fun clearActionButton()

    fun addCancelMenu(show: Boolean)

    fun addRemoveScanButton(show: Boolean)

    fun addRemarksButton(show: Boolean)

    fun showTaskListScreen(isHistory: Boolean)
}
