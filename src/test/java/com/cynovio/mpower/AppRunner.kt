package com.cynovio.mpower

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynovio.mpower.presentation.splash.SplashScreenActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part of starting the app under Robolectric: the Application comes from the manifest, the
 * launcher activity is created, and each activity that the app starts is created in turn while the
 * main looper runs.
 */
object AppRunner {

  fun launch(): Activity {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity::class.java.name)
    return follow(Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get())
  }

  /** Runs the main looper and background work, creating each activity the app starts; returns the last one. */
  fun follow(start: Activity, seconds: Int = 10): Activity {
    var current = start
    repeat(seconds * 4) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
      Thread.sleep(20)
      val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
      if (next?.component != null) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<Activity>
        current = Robolectric.buildActivity(type, next).setup().get()
      }
    }
    return current
  }

  /** The texts the screen shows, in layout order. */
  fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

  private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
  }
}
