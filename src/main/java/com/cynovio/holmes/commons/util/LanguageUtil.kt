package com.cynovio.holmes.commons.util

import java.util.Locale

/**
 * English word forms for messages built from action names.
 */
object LanguageUtil {

    private const val VOWELS = "aeiou"

    /**
     * Regular English past tense of a verb, e.g. "Start" -> "Started", "Close" -> "Closed",
     * "Stop" -> "Stopped", "Submit" -> "Submitted", "Apply" -> "Applied". The suffix follows the
     * case of the last letter; a word already ending in "ed" is kept.
     */
    fun toPastTense(verb: String?): String {
        if (verb == null || verb.isBlank()) {
            return verb ?: ""
        }
        val word = verb.trimEnd()
        val lower = word.toLowerCase(Locale.ENGLISH)
        val upper = word.last().isUpperCase()
        fun suffix(s: String) = if (upper) s.toUpperCase(Locale.ENGLISH) else s

        if (lower.endsWith("ed")) {
            return word
        }
        if (lower.endsWith("e")) {
            return word + suffix("d")
        }
        if (lower.length > 1 && lower.endsWith("y") && !isVowel(lower[lower.length - 2])) {
            return word.substring(0, word.length - 1) + suffix("ied")
        }
        if (doublesFinalConsonant(lower)) {
            return word + word.last() + suffix("ed")
        }
        return word + suffix("ed")
    }

    /**
     * Consonant-vowel-consonant endings double in one-syllable verbs (stop, plan) and in the
     * stressed "-mit"/"-fer"/"-cur" endings (submit, transfer, occur).
     */
    private fun doublesFinalConsonant(word: String): Boolean {
        if (word.length < 3) {
            return false
        }
        val last = word[word.length - 1]
        val middle = word[word.length - 2]
        val before = word[word.length - 3]
        if (isVowel(last) || last in "wxy" || !isVowel(middle) || isVowel(before)) {
            return false
        }
        val syllables = Regex("[aeiouy]+").findAll(word).count()
        return syllables == 1 ||
            (word.endsWith("mit") && !word.endsWith("limit") && !word.endsWith("vomit")) ||
            (word.endsWith("fer") && !word.endsWith("ffer")) || word.endsWith("cur")
    }

    private fun isVowel(c: Char) = VOWELS.indexOf(c) >= 0
}
