/*
 * Kotlin extensions for activities and fragments that make the status bar transparent, open a URL
 * in a browser and look up the root content view.
 */
package com.cynovio.holmes.commons.ui.activity.extensions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.Toast

@Deprecated(
    "Moved to ActivityUtils",
    replaceWith = ReplaceWith("enableTransparentStatusBar()", "com.cynovio.holmes.commons.ui.util.enableTransparentStatusBar")
)
fun AppCompatActivity.enableTransparentStatusBar() {
    // FLAG_LAYOUT_NO_LIMITS is only applied on KitKat and later; older devices are left unchanged.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }
}

fun AppCompatActivity.launchBrowserWith(url: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "Please install a browser", Toast.LENGTH_LONG).show()
    }
}

fun Fragment.launchBrowserWith(url: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(activity, "Please install a browser", Toast.LENGTH_LONG).show()
    }
}

/**
 * The view with android.R.id.content, or null if the activity has none yet.
 */
val FragmentActivity.android_content: View?
    get() = findViewById(android.R.id.content)
