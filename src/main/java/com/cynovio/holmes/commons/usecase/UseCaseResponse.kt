/*
 * Wraps a single response value of any type from a use case.
 */
package com.cynovio.holmes.commons.usecase

class UseCaseResponse<out T>(val responseValue: T)
