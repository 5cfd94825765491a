/*
 * Gives Gson the full List<TemplateFieldScreenSetting> type, which would otherwise be erased at
 * runtime.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.TemplateFieldScreenSetting
import com.google.common.reflect.TypeToken

class TemplateFieldScreenSettingTypeToken : TypeToken<List<TemplateFieldScreenSetting>>()
