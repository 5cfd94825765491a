/*
 * Binds TemplateFieldScreenSetting to the shared DaoTemplate operations with Int keys.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.TemplateFieldScreenSetting

interface TemplateFieldScreenSettingDao : DaoTemplate<TemplateFieldScreenSetting, Int>
