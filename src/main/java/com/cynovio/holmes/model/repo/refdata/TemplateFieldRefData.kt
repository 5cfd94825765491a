package com.cynovio.holmes.model.repo.refdata

// this defines a template field's reference data (for dropdowns or otherwise)
class TemplateFieldRefData {
    /**
     * There is no table annotation, so ORMLite never stores this holder.
     */
    var columnId: String? = null
    var hintId1: String? = null
    var hintId2: String? = null
    var isEmpty: Boolean = false
    var linkId: String? = null
    var parentTemplateFieldId: String? = null
}
