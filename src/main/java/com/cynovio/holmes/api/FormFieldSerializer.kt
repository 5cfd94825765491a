/*
 * Builds the JSON object for a FormField by hand, handing each property to the serialization
 * context so nested values go through any adapters registered with Gson. Properties behind a null
 * check are left out of the object when null, while the unconditional ones are always present and
 * become JSON null when their value is null. Keys are added in a fixed order, which JsonObject
 * keeps.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.model.repo.FormField
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class FormFieldSerializer : JsonSerializer<FormField> {
    override fun serialize(
        formField: FormField,
        type: Type,
        jsonSerializationContext: JsonSerializationContext
    ): JsonElement {
        val jsonObject = JsonObject()

        // The let only tests for null; the value is read again from formField for serialization,
        // and the same pattern repeats for every optional property below.
        formField.required?.let {
            jsonObject.add(
                "required",
                jsonSerializationContext.serialize(formField.required)
            )
        }

        formField.disabled?.let {
            jsonObject.add(
                "disabled",
                jsonSerializationContext.serialize(formField.disabled)
            )
        }

        formField.attachment?.let {
            jsonObject.add(
                "attachment",
                jsonSerializationContext.serialize(formField.attachment)
            )
        }

        formField.options?.let {
            jsonObject.add(
                "options",
                jsonSerializationContext.serialize(formField.options)
            )
        }

        // id follows the same rule: the key is omitted entirely when id is null rather than sent
        // as null.
        formField.id?.let { jsonObject.add("id", jsonSerializationContext.serialize(formField.id)) }

        formField.helpText?.let {
            jsonObject.add(
                "helpText",
                jsonSerializationContext.serialize(formField.helpText)
            )
        }

        // label is written even when null, as JSON null, unlike the optional keys above.
        jsonObject.add("label", jsonSerializationContext.serialize(formField.label))

        formField.value?.let {
            jsonObject.add(
                "value",
                jsonSerializationContext.serialize(formField.value)
            )
        }

        // templateFieldId is always written, null or not.
        jsonObject.add(
            "templateFieldId",
            jsonSerializationContext.serialize(formField.templateFieldId)
        )

        formField.mobileValue?.let {
            jsonObject.add(
                "mobileValue",
                jsonSerializationContext.serialize(formField.mobileValue)
            )
        }

        formField.fieldId?.let {
            jsonObject.add(
                "fieldId",
                jsonSerializationContext.serialize(formField.fieldId)
            )
        }

        formField.formula?.let {
            jsonObject.add(
                "formula",
                jsonSerializationContext.serialize(formField.formula)
            )
        }

        formField.refDataValue?.let {
            jsonObject.add(
                "refDataValue",
                jsonSerializationContext.serialize(formField.refDataValue)
            )
        }

        formField.metadata?.let {
            jsonObject.add(
                "metadata",
                jsonSerializationContext.serialize(formField.metadata)
            )
        }

        // type and every property from here on are written unconditionally.
        jsonObject.add("type", jsonSerializationContext.serialize(formField.type))

        // The Kotlin property isSpan2Columns is emitted under the key span2Columns, without the is
        // prefix.
        jsonObject.add(
            "span2Columns",
            jsonSerializationContext.serialize(formField.isSpan2Columns)
        )

        jsonObject.add("sequence", jsonSerializationContext.serialize(formField.sequence))
        jsonObject.add(
            "lockFieldType",
            jsonSerializationContext.serialize(formField.lockFieldType)
        )
        jsonObject.add("indicator", jsonSerializationContext.serialize(formField.indicator))
        jsonObject.add(
            "decimalPlaces",
            jsonSerializationContext.serialize(formField.decimalPlaces)
        )
        jsonObject.add(
            "maxRenderSizeRatio",
            jsonSerializationContext.serialize(formField.maxRenderSizeRatio)
        )
        jsonObject.add("weight", jsonSerializationContext.serialize(formField.weight))
        jsonObject.add("columnSpan", jsonSerializationContext.serialize(formField.columnSpan))

        // Properties of FormField not named in this method are never written.
        return jsonObject
    }
}
