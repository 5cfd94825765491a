/*
 * Routes activity-level calls to whichever parent the constructor received: an Activity, a
 * framework Fragment or a support Fragment. Each accessor checks the activity first, then the
 * framework fragment, and otherwise falls back to the support fragment with non-null assertions,
 * so exactly one of the three fields is expected to be set.
 */
package com.cynovio.holmes.commons

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.annotation.IdRes
import android.view.View

/**
 * Parent can be of three types
 * 1) Activity
 * 2) Fragment
 * 3) Support Fragment
 */
abstract class ParentAware {

  constructor(activity: Activity) {
    parentActivity = activity
  }

  constructor(fragment: Fragment) {
    parentFragment = fragment
  }

  constructor(fragment: android.support.v4.app.Fragment) {
    parentSupportFragment = fragment
  }

  protected var parentActivity: Activity? = null
  protected var parentFragment: Fragment? = null
  protected var parentSupportFragment: android.support.v4.app.Fragment? = null

  /**
   * Use for starting activity for result
   */
  protected fun startActivityForResult(intent: Intent, requestCode: Int) {
    // startActivityForResult returns a non-null Unit, so the elvis chain stops at the first
    // non-null parent, and the support fragment is asserted only when both other parents are null.
    parentActivity?.startActivityForResult(intent, requestCode)
            ?: parentFragment?.startActivityForResult(intent, requestCode)
            ?: parentSupportFragment!!.startActivityForResult(intent, requestCode)
  }

  /**
   * use for finding a view
   */
  protected fun findViewById(@IdRes viewId: Int): View {
    return when {
      parentActivity != null -> parentActivity!!.findViewById(viewId)
      // A framework fragment resolves views through its host activity, so the lookup searches the
      // activity's whole view hierarchy, not only the fragment's own view.
      parentFragment != null -> parentFragment!!.activity.findViewById(viewId)
      else -> parentSupportFragment!!.activity!!.findViewById(viewId)
    }
  }

  /**
   * use for accessing context of the related object
   */
  protected val context: Context
    get() = when {
      parentActivity != null -> parentActivity!!
      // Fragments supply their host activity as the context.
      parentFragment != null -> parentFragment!!.activity
      else -> parentSupportFragment!!.activity!!
    }

  /**
   * use for accessing the package manager
   */
  protected val packageManager: PackageManager
    get() {
      // Returns straight from the getter when an activity parent exists, skipping both fragment
      // branches.
      parentActivity?.let { return it.packageManager }
      return if (parentFragment != null) {
        parentFragment?.activity!!.packageManager
      } else {
        parentSupportFragment!!.activity!!.packageManager
      }
    }
}
