/*
 * Plain Exception subclass that only passes its message to the superclass.
 */
package com.cynovio.holmes.domain.usecase.task

class InvalidMimeTypeException(message: String) : Exception(message)
