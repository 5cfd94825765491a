/*
 * Declares the task screen's user actions: menu creation, a labelled action attempt, and task
 * deletion.
 */
package com.cynovio.holmes.presentation

interface TaskPresenter {
    fun onCreateOptionsMenu()

    fun attemptAction(actionLabel: String)

    fun attemptDeleteTask()
}
