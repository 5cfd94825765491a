/*
 * Lets callers request runtime permissions with a rationale and request code, check permissions,
 * and forward the results.
 */
package com.cynovio.holmes.presentation

interface PermissionProvider {
    fun requestPermissions(rationale: String, requestCode: Int, vararg permissions: String)
    fun hasPermission(vararg permissions: String): Boolean
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
}
