/*
 * A Parcelable value with an id and a list of hint strings, so it can be passed in bundles and
 * intents.
 */
package com.cynovio.holmes.commons.ui.model

import android.os.Parcel
import android.os.Parcelable

class ValueHint : Parcelable {
    var id: String = ""
        private set
    var value: String = ""
        private set
    var hints: MutableList<String>? = null

    /**
     * Takes value before id, unlike the field order.
     */
    constructor(value: String, id: String) {
        this.id = id
        this.value = value
        hints = mutableListOf()
    }

    fun addHint(hint: String) {
        // Silently ignored when hints is null, which can happen after hints is reassigned or when
        // it is read back from a parcel that holds a null list.
        hints?.add(hint)
    }

    protected constructor(source: Parcel) {
        id = source.readString()!!
        value = source.readString()!!
        hints = source.createStringArrayList()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written as id, value, hints; the parcel constructor must read them in this same order.
        dest.writeString(id)
        dest.writeString(value)
        dest.writeStringList(hints)
    }

    override fun toString(): String {
        return value
    }

    companion object CREATOR : Parcelable.Creator<ValueHint> {
        override fun createFromParcel(source: Parcel): ValueHint {
            return ValueHint(source)
        }

        override fun newArray(size: Int): Array<ValueHint?> {
            return arrayOfNulls(size)
        }
    }

}
