/*
 * Implements PermissionProvider by passing each call to EasyPermissions with the wrapped activity.
 * Permission results from that activity must be forwarded to onRequestPermissionsResult, so
 * EasyPermissions can dispatch them.
 */
package com.cynovio.holmes.presentation

import android.app.Activity
import pub.devrel.easypermissions.EasyPermissions

/**
 * PermissionProvider based on EasyPermission.
 */

class EasyPermissionProvider(private val activity: Activity) : PermissionProvider {
    override fun hasPermission(vararg permissions: String): Boolean {
        return EasyPermissions.hasPermissions(activity, *permissions)
    }

    override fun requestPermissions(rationale: String, requestCode: Int, vararg permissions: String) {
        EasyPermissions.requestPermissions(activity, rationale, requestCode, *permissions)
    }

    /**
     * EasyPermissions takes the activity as its last argument, to receive the result callbacks.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, activity)
    }
}
