/*
 * Keeps in-flight calls in one list held by the companion object, so every instance shares it;
 * cancelInflightRequest cancels each call and then empties the list.
 */
package com.cynovio.holmes.commons.data.source.remote

import retrofit2.Call

class RetrofitRequestManager : RequestManager<Call<*>> {
    override fun addInFlightRequest(request: Call<*>) {
        IN_FLIGHT_REQUEST.add(request)
    }

    override fun cancelInflightRequest() {
        if (IN_FLIGHT_REQUEST.size > 0) {
            for (call in IN_FLIGHT_REQUEST) {
                call.cancel()
            }
            IN_FLIGHT_REQUEST.clear()
        }
    }

    override fun removeInflightRequest(request: Call<*>) {
        // ArrayList.remove drops only the first matching entry, so a call added twice remains
        // listed once.
        IN_FLIGHT_REQUEST.remove(request)

    }

    companion object {

        private val IN_FLIGHT_REQUEST = ArrayList<Call<*>>()
    }
}
