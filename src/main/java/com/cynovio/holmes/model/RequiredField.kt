/*
 * Names the screens tied to one service group; either field may be null.
 */
package com.cynovio.holmes.model

class RequiredField {
    var serviceGroupId: String? = null
    var screens: List<String>? = null
}
