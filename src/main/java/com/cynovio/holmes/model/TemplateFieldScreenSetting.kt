/*
 * Links a screen URL to the settings of its field groups.
 */
package com.cynovio.holmes.model

class TemplateFieldScreenSetting {
    var screenUrl: String? = null
    var groupSettings: MutableList<TemplateFieldGroupSetting> = arrayListOf()
}
