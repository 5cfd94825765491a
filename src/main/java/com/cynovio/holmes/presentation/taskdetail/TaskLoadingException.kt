/*
 * Declares an Exception subclass that carries only a message, without a cause.
 */
package com.cynovio.holmes.presentation.taskdetail

class TaskLoadingException(msg: String) : Exception(msg)
