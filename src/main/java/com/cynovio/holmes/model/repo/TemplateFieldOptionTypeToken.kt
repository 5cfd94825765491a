/*
 * Gives Gson the full List<TemplateFieldOption> type, which would otherwise be erased at runtime.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.TemplateFieldOption
import com.google.common.reflect.TypeToken

class TemplateFieldOptionTypeToken : TypeToken<List<TemplateFieldOption>>()
