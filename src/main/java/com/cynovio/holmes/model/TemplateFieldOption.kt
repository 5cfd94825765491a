/*
 * Holds one selectable option: an id and a display value.
 */
package com.cynovio.holmes.model

class TemplateFieldOption {
    var id: String? = null
        private set
    var value: String? = null
}
