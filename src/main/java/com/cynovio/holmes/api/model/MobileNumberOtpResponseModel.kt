/*
 * Carries an expiresIn count, which is zero when no value is given.
 */
package com.cynovio.holmes.api.model

class MobileNumberOtpResponseModel(val expiresIn: Int = 0)
