/*
 * Declares a member-less type that login-failure event classes can implement.
 */
package com.cynovio.mpower.presentation.login.event

interface LoginFailedEvent
