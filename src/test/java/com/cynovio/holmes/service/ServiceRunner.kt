package com.cynovio.holmes.service

import android.app.Service
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The system's part for services under Robolectric, which only records startService: each recorded
 * start is resolved through the manifest and its service created and started; returns their classes.
 */
object ServiceRunner {
  fun runStarted(): List<Class<*>> {
    val app = RuntimeEnvironment.getApplication()
    val ran = mutableListOf<Class<*>>()
    while (true) {
      val intent: Intent = shadowOf(app).nextStartedService ?: return ran
      val name = intent.component?.className
          ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: continue
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(name) as Class<Service>
      Robolectric.buildService(type, intent).create().startCommand(0, ran.size + 1)
      ran += type
    }
  }
}
