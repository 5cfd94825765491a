package com.cynovio.mpower

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app from its launcher under Robolectric and prints the screen it reaches.
 * Run: mvn -q install -DskipTests && mvn -q -pl app surefire:test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test
  fun launch() {
    val activity = AppRunner.launch()
    println("Screen: ${activity.javaClass.name}")
    AppRunner.texts(activity).forEach { println("  $it") }
  }
}
