/*
 * Gson deserializer that hands the element's string value to DateTimeUtil.parseDate; a null
 * element gives a null Date without calling the parser.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.util.DateTimeUtil
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.util.Date

class DateDeserializer : JsonDeserializer<Date> {

    override fun deserialize(
        json: JsonElement?,
        typeOfSrc: Type,
        context: JsonDeserializationContext
    ): Date? {
        return json?.let { DateTimeUtil.parseDate(it.asString) }
    }
}
