package com.cynovio.holmes.service.intent

import android.content.Intent

/** An extension function used for easier putOject extras on an Intent **/
private inline fun <reified T : Enum<T>> Intent.putEnumExtra(victim: T) =
        putExtra(T::class.java.name, victim.ordinal)

/** An extension function used for easier getIntExtra extras on an Intent **/
private inline fun <reified T : Enum<T>> Intent.getEnumExtra(): T? {
    val ordinal = getIntExtra(T::class.java.name, -1)
    // -1 marks a missing extra. The stored ordinal indexes enumConstants, so reordering the enum
    // changes what a stored value decodes to.
    return if (ordinal == -1) null else T::class.java.enumConstants[ordinal]
}
