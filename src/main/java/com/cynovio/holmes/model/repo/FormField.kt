/*
 * Defines a form field that is stored as a row through ORMLite, serialized to JSON through Gson
 * and passed between Android components as a Parcelable. Structured values (reference data,
 * formula, metadata, required and disabled screen lists, options) live in JSON string columns.
 * Their getters parse those strings only while the in-memory object is null, and they never store
 * the result, so each read parses again. objectToString copies the objects back into their strings
 * and must run before a save for in-memory changes to reach the columns. The Parcel constructor
 * and writeToParcel read and write the same fields in the same order.
 */
package com.cynovio.holmes.model.repo

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.FormFieldFormula
import com.cynovio.holmes.model.Metadata
import com.cynovio.holmes.model.Option
import com.cynovio.holmes.model.repo.refdata.FormFieldRefData
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.Field
import com.google.common.reflect.TypeToken
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import org.apache.commons.lang3.StringUtils
import java.io.Serializable

/**
 * Each instance maps to one row of the "field" table, and ORMLite creates rows through the
 * no-argument constructor.
 */
@DatabaseTable(tableName = "field")
class FormField : Field, Serializable, Parcelable {
    @DatabaseField
    override var decimalPlaces: Int = 0

    @DatabaseField
    var maxRenderSizeRatio: Float = 0.toFloat()

    /**
     * The work order field identifier
     */
    @DatabaseField(unique = true)
    override var id: String? = null

    @DatabaseField
    @Transient
    override var isFieldMissing: Boolean = false

    @DatabaseField
    override var helpText: String? = null

    @DatabaseField
    override var rounding: Int = 0

    /**
     * Raw JSON behind refData; a new column defaults to an empty string, which the refData getter
     * turns into null.
     */
    @DatabaseField(defaultValue = "")
    @Transient
    var refDataString: String? = ""

    /**
     * When nothing was assigned, parses refDataString; a string that is blank after trimming
     * characters up to a space yields null rather than a parse. An assigned value always wins over
     * the string.
     */
    override var refData: TemplateFieldRefData? = null
        get() {
            val refDataString1 = refDataString
            if (field == null && refDataString1 != null) {
                return if (TextUtils.isEmpty(refDataString1.trim { it <= ' ' })) {
                    null
                } else {
                    GsonUtil.fromJson(refDataString1, TemplateFieldRefData::class.java)
                }
            }
            return field
        }

    /**
     * The form field id
     */
    @DatabaseField(defaultValue = "")
    override var fieldId: String? = null

    @DatabaseField
    override var indicator: Int = 0

    @DatabaseField
    @Transient
    override var mobileValue: String? = null

    /**
     * The label displayed in the UI
     */
    @DatabaseField
    override lateinit var label: String

    @Transient
    override var isDirty: Boolean = false

    @DatabaseField
    override var maxLength: Int = 0

    @DatabaseField
    var sequence: Int = 0

    /**
     * Defaults to 6 when neither the row nor the JSON supplies a value.
     */
    @DatabaseField
    override var columnSpan: Int = 6

    @SerializedName("span2Columns")
    @DatabaseField(columnName = "span2Columns")
    override var isSpan2Columns: Boolean = false

    /**
     * Set when filled in with ref data
     */
    @DatabaseField(defaultValue = "")
    @Transient
    override var refDataValueString: String? = null

    @DatabaseField(defaultValue = "")
    @Transient
    private var formulaString: String? = null

    @DatabaseField(defaultValue = "")
    @Transient
    override var metadataString: String? = null

    /**
     * Represents *all* disabled screens
     */
    @DatabaseField
    @Transient
    private var disabledString: String? = null

    /**
     * Represents *all* required screens
     */
    @DatabaseField
    @Transient
    private var requiredString: String? = null

    /**
     * Value used for locked fields
     */
    @DatabaseField
    var lockFieldType: Int = 0

    @DatabaseField
    override var type: Int = 0

    /**
     * A value used to group fields together
     */
    @DatabaseField
    var weight: Int = 0

    @DatabaseField
    private var optionsString: String? = null

    /**
     * Same lazy pattern as refData, reading refDataValueString: blank means null, otherwise a
     * FormFieldRefData is parsed on every read.
     */
    override var refDataValue: FormFieldRefData? = null
        get() {
            val refDataValueString1 = refDataValueString
            if (field == null && refDataValueString1 != null) {
                return if (TextUtils.isEmpty(refDataValueString1.trim { it <= ' ' })) {
                    null
                } else {
                    GsonUtil.fromJson(refDataValueString1, FormFieldRefData::class.java)
                }
            }
            return field
        }

    /**
     * Unlike refData, there is no blank check here; any non-null formulaString goes straight to
     * GsonUtil.fromJson.
     */
    override var formula: FormFieldFormula? = null
        get() {
            if (field == null && formulaString != null) {
                val formulaString1 = formulaString
                return GsonUtil.fromJson(formulaString1, FormFieldFormula::class.java)
            }
            return field
        }

    @DatabaseField
    override var value: String? = null

    override var metadata: Metadata? = null
        get() {
            if (field == null && metadataString != null) {
                return GsonUtil.fromJson(this.metadataString, Metadata::class.java)
            }
            return field
        }

    /**
     * An error message to display for this field
     */
    @DatabaseField
    @Transient
    override var error: String? = null

    /**
     * A null array falls back to parsing requiredString on each read; isRequired relies on this
     * getter.
     */
    var required: Array<String>? = null
        get() {
            if (field == null && requiredString != null) {
                return GsonUtil.toStringArray(this.requiredString)
            }
            return field
        }
    var disabled: Array<String>? = null
        get() {
            if (field == null && disabledString != null) {
                return GsonUtil.toStringArray(this.disabledString)
            }
            return field
        }

    // Falls back to parsing the persisted JSON when no options were set
    override var options: Collection<Option>? = null
        get() {
            if (field == null && optionsString != null) {
                return GsonUtil.listFromJson(optionsString, Array<Option>::class.java)
            }
            return field
        }

    @DatabaseField
    override var otp: Boolean = false

    /**
     * Ormlite table identifier
     */
    @DatabaseField(generatedId = true)
    @Transient
    var mobileFieldId: Int = 0

    /**
     * The template field id for this work order field
     */
    @DatabaseField
    override var templateFieldId: String? = null

    /**
     * Ormlite database field mapping to the form object.  This field is transient since we
     * don't want to write form objects in the json.
     */
    @DatabaseField(columnName = "formId", foreign = true)
    @Transient
    override var form: Form? = null

    /**
     * Loading a field also loads its attachment, refreshing foreign objects up to three levels
     * deep.
     */
    @DatabaseField(columnName = "attachmentId", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    var attachment: TaskAttachment? = null

    /**
     * False when there is no metadata or when its todayOnly flag is null; isNowOnlyEnabled and
     * shouldRetainOriginalImage follow the same rule.
     */
    override val isTodayOnlyEnabled: Boolean
        get() {
            val m = metadata
            val result = m?.todayOnly
            return result ?: false
        }

    override val isNowOnlyEnabled: Boolean
        get() {
            val m = metadata
            val result = m?.nowOnly
            return result ?: false
        }

    public override fun shouldRetainOriginalImage(): Boolean {
        val m = metadata
        val result = m?.retainOriginalImage
        return result ?: false
    }

    /**
     * Exact string match against the required screen list; a missing list means the field is
     * required nowhere.
     */
    override fun isRequired(screen: String): Boolean {
        val required = required?.asList()
        return required != null && required.contains(screen)
    }

    override fun isDisabled(screen: String): Boolean {
        val disabled = disabled?.asList()
        return disabled != null && disabled.contains(screen)
    }

    override fun hasError(): Boolean {
        return StringUtils.isNotEmpty(error)
    }

    /**
     * Both value and mobileValue are trimmed, and null becomes "". Apart from addresses, a field
     * counts as empty only if both sides are unset. Example: a text field required on "screenA"
     * with value "  " and a null mobileValue gives "" and "", so the result is true.
     */
    fun isEmptyAndRequired(taskScreenUrl: String): Boolean {
        val phoneValue = if (value != null) value!!.trim { it <= ' ' } else ""
        val formValue = if (mobileValue != null) mobileValue!!.trim { it <= ' ' } else ""
        // Only value is read, parsed as Address JSON; mobileValue plays no part for addresses.
        if (FieldType.ADDRESS.intValue == type) {
            val addr = GsonUtil.fromJson(phoneValue, Address::class.java)
            return isRequired(taskScreenUrl) && !Address.isValid(addr)
        } else if (FieldType.DATETIME.intValue == type) {
            // Each date-like type uses its own DateTimeUtil check for the "unset" form of its
            // format, so a placeholder value still counts as empty.
            return (isRequired(taskScreenUrl) && DateTimeUtil.isUnsetDateTime(phoneValue)
                    && DateTimeUtil.isUnsetDateTime(formValue))
        } else if (FieldType.TIME.intValue == type) {
            return isRequired(taskScreenUrl) && DateTimeUtil.isUnsetTime(phoneValue) && DateTimeUtil.isUnsetTime(formValue)
        } else if (FieldType.DATE.intValue == type) {
            return (isRequired(taskScreenUrl) && DateTimeUtil.isUnsetDate(phoneValue)
                    && DateTimeUtil.isUnsetDate(formValue))
        } else {
            // Every other type is empty only when both trimmed strings have length zero.
            return isRequired(taskScreenUrl) && TextUtils.isEmpty(phoneValue)
                    && TextUtils.isEmpty(formValue)
        }
    }

    fun hasRefData(): Boolean {
        return refData != null
    }

    /**
     * Produces "label:value", or just the label when value is null.
     */
    override fun toString(): String {
        return if (value != null) {
            label + ":" + value
        } else label
    }

    /**
     * The order here must match the Parcel constructor exactly. formulaString, refDataValueString,
     * mobileValue, isFieldMissing and the database links are not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(maxRenderSizeRatio)
        dest.writeString(id)
        dest.writeString(helpText)
        dest.writeString(label)
        dest.writeInt(maxLength)
        dest.writeString(optionsString)
        dest.writeStringArray(required)
        dest.writeStringArray(disabled)
        dest.writeInt(sequence)
        dest.writeInt(type)
        dest.writeString(value)
        // Booleans are written as a byte, 1 or 0.
        dest.writeByte((if (isSpan2Columns) 1 else 0).toByte())
        dest.writeString(templateFieldId)
        dest.writeString(fieldId)
        dest.writeInt(lockFieldType)
        dest.writeInt(indicator)
        dest.writeInt(weight)
        dest.writeInt(decimalPlaces)
        dest.writeInt(rounding)
        dest.writeString(refDataString)
        dest.writeString(error)
        dest.writeByte((if (otp) 1 else 0).toByte())
        dest.writeString(metadataString)
        dest.writeInt(columnSpan)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Prepare all objects to be persisted to string.
    fun objectToString() {
        // Required, disabled and metadata strings are set only while they are still null, so once
        // a string exists it is not overwritten. The other four are re-serialized whenever their
        // getter returns non-null, which includes a round trip of the value parsed from the
        // existing string.
        if (requiredString == null && required != null) {
            requiredString = GsonUtil.toJson(required)
        }
        if (disabledString == null && disabled != null) {
            disabledString = GsonUtil.toJson(disabled)
        }

        // Explicit classes keep Gson on the declared types.
        if (refDataValue != null) {
            refDataValueString = GsonUtil.toJson(refDataValue,
                    FormFieldRefData::class.java)
        }
        if (refData != null) {
            refDataString = GsonUtil.toJson(refData,
                    TemplateFieldRefData::class.java)
        }
        if (metadataString == null && metadata != null) {
            metadataString = GsonUtil.toJson(metadata, Metadata::class.java)
        }

        if (options != null) {
            // The anonymous TypeToken subclass captures List<Option>, so Gson serializes the
            // collection with its generic element type.
            val optionTypeToken = object : TypeToken<List<Option>>() {

            }
            optionsString = GsonUtil.gson.toJson(options, optionTypeToken.type)
        }
        if (formula != null) {
            // A null serialization result is stored as "".
            formulaString = GsonUtil.toJson(formula,
                    FormFieldFormula::class.java) ?: ""
        }
    }

    /**
     * No-argument constructor used by ORMLite and by plain creation; label stays uninitialized
     * until it is assigned.
     */
    constructor()

    /**
     * Reads in the same order as writeToParcel; required and disabled are restored as arrays, so
     * their strings are only rebuilt by objectToString.
     */
    protected constructor(result: Parcel) {
        maxRenderSizeRatio = result.readFloat()
        id = result.readString()
        helpText = result.readString()
        label = result.readString()
        maxLength = result.readInt()
        optionsString = result.readString()
        required = result.createStringArray()
        disabled = result.createStringArray()
        sequence = result.readInt()
        type = result.readInt()
        value = result.readString()
        isSpan2Columns = result.readByte() != 0.toByte()
        templateFieldId = result.readString()
        fieldId = result.readString()
        lockFieldType = result.readInt()
        indicator = result.readInt()
        weight = result.readInt()
        decimalPlaces = result.readInt()
        rounding = result.readInt()
        refDataString = result.readString()
        error = result.readString()
        // Only a byte of 1 reads as true, which matches what writeToParcel writes.
        otp = result.readByte().toInt() == 1
        metadataString = result.readString()
        columnSpan = result.readInt()
    }

    /**
     * Android finds this companion by the CREATOR name to rebuild instances and typed arrays from
     * a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<FormField> {
        override fun createFromParcel(result: Parcel): FormField {
            return FormField(result)
        }

        override fun newArray(size: Int): Array<FormField?> {
            return arrayOfNulls(size)
        }
    }
}
