package com.cynovio.holmes.commons.ui.widget.util

/**
 * Load more event for a specific template field id
 *
 * @param templateFieldId the id of the template field
 */
class RefDataLoadMoreEvent(val templateFieldId: String?) {

    /**
     * The context label to find reference data with.
     */
    var label: String? = null

    /**
     * Adds the context label so listeners can find the matching reference data.
     */
    constructor(templateFieldId: String?, label: String?) : this(templateFieldId) {
        this.label = label
    }
}
