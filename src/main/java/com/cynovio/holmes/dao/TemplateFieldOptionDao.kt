/*
 * Binds TemplateFieldOption to the shared DaoTemplate operations with String keys.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.TemplateFieldOption

interface TemplateFieldOptionDao : DaoTemplate<TemplateFieldOption, String>
