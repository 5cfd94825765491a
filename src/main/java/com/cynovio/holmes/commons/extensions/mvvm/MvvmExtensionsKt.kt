/*
 * Shortens ViewModel lookup and data-binding setup for activities and fragments. The reified
 * getViewModel forms pass T's class to the Class-taking forms, which use the given factory when
 * there is one and the default provider otherwise. Fragments resolve against their host activity,
 * so they share ViewModels with it and with sibling fragments. setContentView and Fragment.inflate
 * make the activity or fragment the binding's lifecycle owner, so LiveData in layouts updates with
 * it.
 */
@file:JvmName("MvvmExtensionsKt")

package com.cynovio.holmes.commons.extensions.mvvm

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.databinding.lifecycleOwner
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.ViewGroup

inline fun <reified T : ViewModel> AppCompatActivity.getViewModel(viewModelFactory: ViewModelProvider.Factory? = null): T =
        getViewModel(T::class.java, viewModelFactory)

fun <T : ViewModel> AppCompatActivity.getViewModel(modelClass: Class<T>, viewModelFactory: ViewModelProvider.Factory? = null): T {
    return if (viewModelFactory != null) {
        ViewModelProviders.of(this, viewModelFactory).get(modelClass) ?: ViewModelProviders.of(this).get(modelClass)
    } else {
        ViewModelProviders.of(this).get(modelClass)
    }
}

inline fun <reified T : ViewModel> Fragment.getViewModel(viewModelFactory: ViewModelProvider.Factory? = null): T =
        getViewModel(T::class.java, viewModelFactory)

fun <T : ViewModel> Fragment.getViewModel(modelClass: Class<T>, viewModelFactory: ViewModelProvider.Factory? = null): T {
    return if (viewModelFactory != null) {
        // activity!! throws if the fragment is not attached, so call this only while it is
        // attached.
        ViewModelProviders.of(activity!!, viewModelFactory).get(modelClass) ?: ViewModelProviders.of(activity!!).get(modelClass)
    } else {
        ViewModelProviders.of(activity!!).get(modelClass)
    }
}

fun <T : ViewDataBinding> AppCompatActivity.setContentView(@LayoutRes layoutId: Int): T = DataBindingUtil
        .setContentView<T>(this, layoutId)
        .apply {
            lifecycleOwner = this@setContentView
        }

fun <T : ViewDataBinding> ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): T {
    // Unlike the other binding helpers, this one leaves lifecycleOwner unset.
    return DataBindingUtil.inflate(LayoutInflater.from(context), layoutRes, this, attachToRoot)
}

fun <T : ViewDataBinding> Fragment.inflate(inflater: LayoutInflater, @LayoutRes layoutId: Int, container: ViewGroup?, attachToRoot: Boolean = false): T = DataBindingUtil
        .inflate<T>(inflater, layoutId, container, attachToRoot)
        .apply {
            lifecycleOwner = this@inflate
        }

/**
 * A null argument leaves the LiveData unset rather than set to null, so observers get no initial
 * call.
 */
fun <T> mutableLiveDataOf(value: T? = null): MutableLiveData<T> {
    val liveData = MutableLiveData<T>()
    value?.let { liveData.value = value }
    return liveData
}
