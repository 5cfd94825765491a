/*
 * Declares a type for login-success events that exposes a nullable authentication model.
 */
package com.cynovio.mpower.presentation.login.event

import com.cynovio.holmes.api.model.AuthenticateModel

interface LoginSuccessEvent {

    val authenticateModel: AuthenticateModel?

}
