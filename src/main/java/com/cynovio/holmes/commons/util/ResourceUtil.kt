package com.cynovio.holmes.commons.util

import android.content.Context

/**
 * Looks resources up by name, for names that arrive as data (server error codes, enum labels,
 * icon names).
 */
object ResourceUtil {

    private const val TYPE_STRING = "string"
    private const val TYPE_DRAWABLE = "drawable"

    /**
     * The string resource with the given name; the name itself when there is no such resource.
     */
    fun getString(context: Context?, name: String?): String {
        if (context == null || name == null) {
            return name ?: ""
        }
        val resId = context.resources.getIdentifier(name, TYPE_STRING, context.packageName)
        return if (resId != 0) context.getString(resId) else name
    }

    /**
     * The drawable resource id with the given name, or 0 when there is none.
     */
    fun getDrawableResId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, TYPE_DRAWABLE, context.packageName)
    }
}
