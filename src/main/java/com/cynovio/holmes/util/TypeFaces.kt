/*
 * Loads the FontAwesome font from the app's assets once and returns the same cached Typeface on
 * every later call.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.graphics.Typeface
import java.util.Hashtable

/**
 * Cache of type faces
 */
object TypeFaces {
    private val cache = Hashtable<String, Typeface?>()
    private val fontAwesomeAsset = "fontawesome-webfont.ttf"
    fun getFontAwesome(c : Context): Typeface? {
        // Holding the lock across check and create means concurrent first calls build the typeface
        // only once.
        synchronized(cache) {
            if (!cache.containsKey(fontAwesomeAsset)) {
                val t = Typeface.createFromAsset(c.assets, fontAwesomeAsset)
                cache[fontAwesomeAsset] = t
            }
            return cache[fontAwesomeAsset]
        }
    }
}
