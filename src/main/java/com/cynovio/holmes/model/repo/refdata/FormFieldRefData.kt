package com.cynovio.holmes.model.repo.refdata

import java.io.Serializable

/**
 * There is no table annotation, so this is a Serializable holder that ORMLite does not store.
 */
class FormFieldRefData : Serializable {
    // Key
    var rowId: String? = null
    // The value of the cell
    var value: String? = null
    // The valueId is a unique ID for each reference data cell
    var valueId: String? = null

}
