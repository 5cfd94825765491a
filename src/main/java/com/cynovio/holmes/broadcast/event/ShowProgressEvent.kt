package com.cynovio.holmes.broadcast.event

/**
 * Asks the screen to show (true) or hide (false) its progress indicator.
 */
interface ShowProgressEvent {
    fun showProgressBar(): Boolean
}
