package com.cynovio.holmes.commons.extensions.collection

/**
 * Decides how enqueue treats an element equal to one already in the list.
 */
enum class DuplicateResolution {
    /**
     * Adds the duplicate item, leaving two equal items in the list
     */
    Allow,

    /**
     * Ignores the new item getting added
     */
    Deny,

    /**
     * Replaces the existing, equal item with the new one
     */
    Replace
}
