package com.cynovio.holmes.commons.util

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * One shared Gson for turning the JSON kept in database columns and preferences back and forth.
 * Reading empty or malformed JSON gives null (or an empty list) instead of throwing.
 */
object GsonUtil {

    @get:JvmName("gson")
    val gson: Gson = Gson()

    fun getGson(): Gson = gson

    fun toJson(src: Any?): String = gson.toJson(src)

    fun toJson(src: Any?, typeOfSrc: Type): String = gson.toJson(src, typeOfSrc)

    fun <T> fromJson(json: String?, classOfT: Class<T>): T? = fromJson(json, classOfT, null)

    /**
     * Gives defaultValue when json is empty, malformed or the JSON literal null.
     */
    fun <T> fromJson(json: String?, classOfT: Class<T>, defaultValue: T?): T? {
        if (json == null || TextUtils.isEmpty(json)) {
            return defaultValue
        }
        return try {
            gson.fromJson(json, classOfT) ?: defaultValue
        } catch (e: JsonParseException) {
            defaultValue
        }
    }

    /**
     * A JSON array read through its array class, e.g. Array<String>::class.java; empty or
     * malformed JSON gives an empty list.
     */
    fun <T> listFromJson(json: String?, classOfArray: Class<Array<T>>): MutableList<T> {
        val array = fromJson(json, classOfArray) ?: return ArrayList()
        return array.toMutableList()
    }

    /**
     * A JSON array of strings as a list, or null when it cannot be read.
     */
    fun fromJsonList(json: String?): List<String>? {
        if (json == null || TextUtils.isEmpty(json)) {
            return null
        }
        return try {
            gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type)
        } catch (e: JsonParseException) {
            null
        }
    }

    /**
     * A JSON array of strings as an array, or null when it cannot be read.
     */
    fun toStringArray(json: String?): Array<String>? = fromJson(json, Array<String>::class.java)
}
