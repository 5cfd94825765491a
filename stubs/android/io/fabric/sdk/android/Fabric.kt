// Stand-in for Fabric (io.fabric.sdk.android.Fabric), used by MPowerApplication: Fabric.with
// registers the kits (Crashlytics) for the process; there is no Fabric service to report to.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val context: Context, private val kits: List<Kit<*>>) {

    companion object {
        @Volatile
        private var singleton: Fabric? = null

        @JvmStatic
        fun with(context: Context, vararg kits: Kit<*>): Fabric =
                Fabric(context.applicationContext ?: context, kits.toList()).also { singleton = it }

        @JvmStatic
        fun <T : Kit<*>> getKit(kitClass: Class<T>): T? = singleton?.kits?.firstOrNull { kitClass.isInstance(it) }?.let { kitClass.cast(it) }
    }
}
