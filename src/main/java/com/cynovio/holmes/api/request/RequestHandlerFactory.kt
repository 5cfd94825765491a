/*
 * Shared single factory whose getRequestHandler builds a new ManualLoginRequestHandler on every
 * call.
 */
package com.cynovio.holmes.api.request

class RequestHandlerFactory private constructor() {

	fun getRequestHandler(): OkHttpRequestHandler {
		return ManualLoginRequestHandler()
	}

	companion object {
		val instance: RequestHandlerFactory = RequestHandlerFactory()
	}
}
