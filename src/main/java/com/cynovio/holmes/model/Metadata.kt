/*
 * Field constraints: optional minimum and maximum length plus three flags that default to false.
 */
package com.cynovio.holmes.model

class Metadata {
    var minLength: Int? = null
        private set

    var maxLength: Int? = null
        private set

    val nowOnly: Boolean? = false

    val todayOnly: Boolean? = false

    val retainOriginalImage: Boolean? = false
}
