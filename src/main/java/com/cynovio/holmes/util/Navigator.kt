/*
 * Declares how to build a login Intent from a Context, with an optional compatibility flag.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.content.Intent

interface Navigator {

    fun createLoginIntent(context: Context): Intent

    fun createLoginIntent(context: Context, isWebMobileVersionCompatible: Boolean): Intent
}
