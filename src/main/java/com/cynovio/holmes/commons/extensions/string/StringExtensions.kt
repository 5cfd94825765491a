/*
 * Extension helpers for formatting strings, finding ranges, decoding HTML entities, editing
 * Editable text in place with regexes, and converting between hex and bytes.
 */
package com.cynovio.holmes.commons.extensions.string

import android.os.Build
import android.text.Editable
import android.text.Html
import kotlin.text.RegexOption

private val htmlNormalizationOptions = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)

val REGEX_HTML_ENTITY: Regex = Regex("&[^;]+?;", htmlNormalizationOptions)
val REGEX_WHITESPACE = Regex("\\s")
val REGEX_LOWER_CASE_LETTERS = Regex("[a-z]")
val WORD_SEPARATOR_REGEX = "\\s+".toRegex()

/**
 * Each map entry replaces every "{key}" with the value's string form, applied in iteration order.
 */
fun String.namedFormat(args: Map<String, Any>): String {
    return args.entries.fold(this) { resultText, (key, value) ->
        resultText.replace("{$key}", "$value")
    }
}

/**
 * A null value is written as the text "null".
 */
fun String.namedFormat(vararg args: Pair<String, Any?>): String {
    return args.fold(this) { resultText, (key, value) ->
        resultText.replace("{$key}", "$value")
    }
}

/**
 * Returns an inclusive range, e.g. "abcde".rangeOf("cd") gives 2..3, and throws when nothing is
 * found.
 */
fun String.rangeOf(other: String, startIndex: Int = 0, ignoreCase: Boolean = false): IntRange =
    indexOf(other, startIndex, ignoreCase).let { start ->
        if (start == -1) {
            throw NoSuchElementException("Cannot find $other in $this")
        } else {
            start until start + other.length
        }
    }

/**
 * Each "&...;" chunk is decoded on its own by Html.fromHtml, with compact mode on API 24 and up.
 */
fun String.decodeHtmlEntities(): String = REGEX_HTML_ENTITY.replace(this) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(it.value, Html.FROM_HTML_MODE_COMPACT).toString()
    } else {
        Html.fromHtml(it.value).toString()
    }
}

fun <T : Editable> T.deleteCharAt(index: Int): T = apply {
    delete(index, index + 1)
}

fun <T : Editable> T.replaceMatches(regex: Regex, replacement: CharSequence): T =
    replaceMatches(regex) { replacement }

/**
 * IntRange is inclusive, so the end is shifted by one to fit Editable's exclusive end.
 */
fun <T : Editable> T.replace(range: IntRange, replacement: CharSequence): T = apply {
    replace(range.first, range.last + 1, replacement.toString())
}

// Replaces the first match repeatedly until the regex no longer matches the text
fun <T : Editable> T.replaceMatches(regex: Regex, replacement: (MatchResult) -> CharSequence): T {
    var match: MatchResult? = null
    do {
        // The whole text is searched again after each replacement.
        match = regex.find(toString())

        if (match != null) {
            replace(match.range, replacement.invoke(match))
        }
    } while (match != null)

    return this
}

fun Char.matches(regex: Regex) = regex.matches(toString())

/**
 * Two characters make one byte, e.g. "0aff" gives [10, -1].
 */
fun String.hexStringToByteArray() =
    ByteArray(length / 2) { substring(2 * it, 2 * it + 2).toInt(16).toByte() }

/**
 * Masking with 0xFF maps negative bytes to 0..255, so -1 becomes "ff".
 */
fun ByteArray.toHex() = joinToString("") {
    (it.toInt() and 0xFF).toString(16).padStart(2, '0')
}
