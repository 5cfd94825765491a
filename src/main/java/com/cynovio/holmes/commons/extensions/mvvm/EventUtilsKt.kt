/*
 * Turns LiveData and Observable values into one-shot events: each handler runs for a non-null
 * value, then resets the value to null so the same event is not handled twice. The
 * forever-observing variant returns a HandlerKey that removeHandler needs to detach it, while the
 * owner-bound variant is tied to that owner's lifecycle. For Observable, the key given to
 * addHandler also removes it, and post just sets the value.
 */
@file:JvmName("EventUtilsKt")

package com.cynovio.holmes.commons.extensions.mvvm

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import com.cynovio.holmes.commons.util.Observable

fun <T : Event> MutableLiveData<T>.addHandler(handler: (T) -> Unit): HandlerKey<T> {
    val observer = object : Observer<T> {
        override fun onChanged(event: T?) {
            event?.let {
                handler(it)
                // observeForever callbacks run on the main thread, where setValue is allowed; the
                // null it sets is skipped by the let check.
                this@addHandler.value = null
            }
        }
    }

    observeForever(observer)

    return HandlerKey(observer)
}

fun <T : Event> MutableLiveData<T>.addHandler(owner: LifecycleOwner, handler: (T) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(event: T?) {
            event?.let {
                handler(it)
                this@addHandler.value = null
            }
        }
    })
}

fun <T : Event> MutableLiveData<T>.removeHandler(handlerKey: HandlerKey<T>) {
    this.removeObserver(handlerKey.observer)
}

fun <T : Event> Observable<T>.addHandler(key: Any, handler: (T) -> Unit) {
    addObserver(key) {
        it?.let {
            handler(it)
            this.value = null
        }
    }
}

fun <T : Event> Observable<T>.removeHandler(key: Any) {
    removeObserver(key)
}

fun <T : Event> Observable<T>.post(event: T) {
    this.value = event
}
