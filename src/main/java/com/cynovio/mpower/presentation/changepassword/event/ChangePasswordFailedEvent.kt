package com.cynovio.mpower.presentation.changepassword.event

/**
 * Marker interface with no members, posted when a change password request fails.
 */
interface ChangePasswordFailedEvent
