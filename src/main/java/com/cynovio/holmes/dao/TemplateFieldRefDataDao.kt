/*
 * Binds TemplateFieldRefData to the shared DaoTemplate operations with String keys.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TemplateFieldRefData

interface TemplateFieldRefDataDao : DaoTemplate<TemplateFieldRefData, String>
