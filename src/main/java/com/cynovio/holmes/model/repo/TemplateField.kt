/*
 * Persists one template field as an ORMLite row in the templateField table. Its structured parts
 * (formula, required rules, metadata, options and screen settings) are stored as JSON text
 * columns. Each structured property's getter returns the value set in memory, or else parses its
 * JSON column, so rows loaded from the database expose parsed objects. The parsed result is never
 * written back to the backing field, so each read parses the JSON again. objectToString must run
 * before a save so that values set in memory reach their JSON columns.
 */
package com.cynovio.holmes.model.repo

import android.text.TextUtils
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.FormFieldFormula
import com.cynovio.holmes.model.Metadata
import com.cynovio.holmes.model.RequiredField
import com.cynovio.holmes.model.TemplateFieldOption
import com.cynovio.holmes.model.TemplateFieldScreenSetting
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "templateField")
class TemplateField {
    @DatabaseField
    var columnSpan = 6
    @DatabaseField
    var type = 0
        private set
    @DatabaseField(defaultValue = "0")
    var otp = false
        private set
    @DatabaseField
    var helpText: String? = null
    @DatabaseField
    var sequence = 0
        private set
    @SerializedName("span2Columns")
    @DatabaseField(columnName = "span2Columns")
    var isSpan2Columns = false
        private set
    @DatabaseField(id = true, index = true)
    lateinit var id: String
    /**
     * Gson leaves this out of JSON because it is transient. ORMLite stores only the Template id in
     * templateId, and without auto-refresh only that id is filled in on load.
     */
    @DatabaseField(columnName = "templateId", foreign = true, index = true)
    @Transient
    var template: Template? = null
    @DatabaseField
    lateinit var label: String
    @DatabaseField
    var value: String? = null
        private set
    /**
     * With foreignAutoRefresh, the whole TemplateFieldRefData row is queried and filled in
     * whenever this field is loaded.
     */
    @DatabaseField(columnName = "refDataId", foreign = true, foreignAutoRefresh = true)
    var refData: TemplateFieldRefData? = null
    @DatabaseField
    var fieldId: String? = null
        private set
    @DatabaseField
    var lockFieldType = 0
        private set
    @DatabaseField
    var rounding = 0
        private set
    @DatabaseField
    var indicator = 0
        private set
    @DatabaseField
    var maxLength = 0
        private set
    @DatabaseField
    var maxRenderSizeRatio = 0f
        private set
    @DatabaseField
    var weight = 0
        private set
    @DatabaseField
    var decimalPlaces = 0
        private set
    @DatabaseField
    var screenSettingsString: String? = null
    /**
     * A value set in memory takes precedence over metadataString. When neither is present, the
     * getter returns null.
     */
    var metadata: Metadata? = null
        get() {
            if (field == null && metadataString != null) {
                return GsonUtil.fromJson(metadataString, Metadata::class.java)
            }
            return field
        }
        set(value) {
            field = value
        }
    @DatabaseField
    var requiredString: String? = null
    /**
     * Gson skips this field because it is transient, so JSON carries only the parsed metadata
     * object.
     */
    @DatabaseField(defaultValue = "")
    @Transient
    var metadataString: String? = null
    var options: List<TemplateFieldOption>? = null
        get() {
            if (field == null && optionsString != null) {
                return GsonUtil.listFromJson(optionsString, Array<TemplateFieldOption>::class.java)
            }
            return field
        }
        set(value) {
            field = value
        }
    @DatabaseField
    var optionsString: String? = null
    /**
     * This property is non-null, so an empty list means unset. Setting an empty list therefore
     * makes the getter fall back to screenSettingsString again.
     */
    var screenSettings: List<TemplateFieldScreenSetting> = emptyList()
        get() {
            if (field.isEmpty() && screenSettingsString != null) {
                return GsonUtil.listFromJson(screenSettingsString, Array<TemplateFieldScreenSetting>::class.java)
            }
            return field
        }
        set(value) {
            field = value
        }
    var required: List<RequiredField>? = null
        get() {
            if (field == null && requiredString != null) {
                return GsonUtil.listFromJson(requiredString, Array<RequiredField>::class.java)
            }
            return field
        }
        set(value) {
            field = value
        }
    @DatabaseField(defaultValue = "")
    @Transient
    private var formulaString: String? = null
    var formula: FormFieldFormula? = null
        get() {
            // Unlike the other getters, this one uses isEmpty rather than a null check, so a
            // stored empty string also yields no formula.
            if (field == null && !TextUtils.isEmpty(formulaString)) {
                return GsonUtil.fromJson(formulaString, FormFieldFormula::class.java)
            }
            return field
        }
        set(value) {
            field = value
        }

    // Fills each empty JSON string column from its parsed value.
    fun objectToString() {
        // Only null columns are filled, so a column that already holds JSON keeps it even after
        // the matching property is changed.
        if (formulaString == null && formula != null) {
            formulaString = GsonUtil.toJson(formula, FormFieldFormula::class.java)
        }
        if (requiredString == null && required != null) {
            // The TypeToken subclass supplies the List<RequiredField> type, so Gson serializes
            // each element as RequiredField.
            val typeToken = RequiredFieldTypeToken()
            requiredString = GsonUtil.toJson(required, typeToken.type)
        }
        if (metadataString == null && metadata != null) {
            metadataString = GsonUtil.toJson(metadata, Metadata::class.java)
        }
        if (optionsString == null && options != null) {
            val typeToken = TemplateFieldOptionTypeToken()
            optionsString = GsonUtil.toJson(options, typeToken.type)
        }
        // A null check cannot work here because the property is never null, so an empty list
        // counts as nothing to write.
        if (screenSettingsString == null && !screenSettings.isEmpty()) {
            val typeToken = TemplateFieldScreenSettingTypeToken()
            screenSettingsString = GsonUtil.toJson(screenSettings, typeToken.type)
        }
    }
}
