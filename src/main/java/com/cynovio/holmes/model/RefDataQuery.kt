/*
 * Holds the parameters of a reference-data lookup for a form field: the reference field name, an
 * optional parent field and parent value id, hints, a result limit and the field whose value is
 * the search text. Callers build it with the public constructor and may chain addHint. As a
 * Parcelable it can be passed between Android components, so writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package com.cynovio.holmes.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.cynovio.holmes.commons.ui.widget.util.DelayAutoCompleteTextView
import com.cynovio.holmes.model.repo.FormField

class RefDataQuery : Parcelable {
    lateinit var referenceField: String
        private set
    /**
     * Defaults to the autocomplete widget's maximum result count; it is written to the parcel, so
     * a changed limit survives the trip.
     */
    var limit: Int = DelayAutoCompleteTextView.MAX_RESULTS
    lateinit var field: FormField
    /**
     * Makes the JVM getter hasLinkField instead of getHasLinkField.
     */
    @get:JvmName("hasLinkField")
    var hasLinkField: Boolean = false
    var parentField: String? = null
    var keyId: String? = null
    var isClearChild: Boolean = false
    var hintList: MutableList<String> = ArrayList()
    var parentValueId: String? = null

    constructor(referenceField: String, field: FormField) {
        this.referenceField = referenceField
        this.field = field
    }

    fun hasParentField(): Boolean {
        return !TextUtils.isEmpty(parentField)
    }

    fun addHint(hint: String): RefDataQuery {
        // Empty hints are skipped, and returning this lets calls be chained.
        if (!TextUtils.isEmpty(hint)) {
            hintList.add(hint)
        }
        return this
    }

    /**{@inheritDoc}  */
    override fun describeContents(): Int {
        return 0
    }

    /**{@inheritDoc}  */
    override fun toString(): String {
        // searchString shows the field's current value.
        return "[label=" + field!!.label + ",parentField=" + parentField +
                ",referenceField=" + referenceField +
                ",parentValueId=" + parentValueId +
                ",searchString=" + field!!.value + "]"
    }

    /**{@inheritDoc}  */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order here must match the reads in the Parcel constructor field for field;
        // each boolean is written as one byte, 1 or 0.
        dest.writeString(parentField)
        dest.writeString(referenceField)
        dest.writeByte((if (hasLinkField) 1 else 0).toByte())
        dest.writeStringList(hintList)
        dest.writeByte((if (isClearChild) 1 else 0).toByte())
        dest.writeString(keyId)
        dest.writeString(parentValueId)
        dest.writeInt(limit)
        dest.writeParcelable(field, flags)
    }

    /**
     * Reads in the order writeToParcel wrote, and treats any nonzero byte as true.
     */
    protected constructor(`in`: Parcel) {
        parentField = `in`.readString()
        referenceField = `in`.readString()
        hasLinkField = `in`.readByte().toInt() != 0
        hintList = `in`.createStringArrayList()
        isClearChild = `in`.readByte().toInt() != 0
        keyId = `in`.readString()
        parentValueId = `in`.readString()
        limit = `in`.readInt()
        field = `in`.readParcelable<FormField>(FormField::class.java.classLoader)
    }

    companion object CREATOR : Parcelable.Creator<RefDataQuery> {
        /**{@inheritDoc}  */
        override fun createFromParcel(`in`: Parcel): RefDataQuery {
            return RefDataQuery(`in`)
        }

        /**{@inheritDoc}  */
        override fun newArray(size: Int): Array<RefDataQuery?> {
            return arrayOfNulls(size)
        }
    }


}
