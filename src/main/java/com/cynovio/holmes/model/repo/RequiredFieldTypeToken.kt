/*
 * Gives Gson the full List<RequiredField> type, which would otherwise be erased at runtime.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.RequiredField
import com.google.common.reflect.TypeToken

class RequiredFieldTypeToken : TypeToken<List<RequiredField>>()
