/*
 * Wraps a single request value of any type for a use case.
 */
package com.cynovio.holmes.commons.usecase

class UseCaseRequest<out T>(val requestValue: T)
