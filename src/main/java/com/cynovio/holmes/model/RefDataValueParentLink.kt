/*
 * Pairs a reference value id with a row id, both optional.
 */
package com.cynovio.holmes.model

class RefDataValueParentLink {
    var valueId: String? = null
    var rowId: String? = null
}
