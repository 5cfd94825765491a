package com.cynovio.holmes.commons.extensions.mvvm

import android.arch.lifecycle.Observer

/**
 * Holds the forever-registered observer so removeHandler can detach that exact one.
 */
class HandlerKey<T>(val observer: Observer<T>)
