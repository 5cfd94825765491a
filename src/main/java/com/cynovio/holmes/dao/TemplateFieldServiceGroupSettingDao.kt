/*
 * Binds TemplateFieldGroupSetting to the shared DaoTemplate operations with Int keys.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.TemplateFieldGroupSetting

interface TemplateFieldServiceGroupSettingDao : DaoTemplate<TemplateFieldGroupSetting, Int>
