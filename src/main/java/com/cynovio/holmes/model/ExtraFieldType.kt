package com.cynovio.holmes.model

/**
 * Numbering starts at 1, unlike FieldType, which starts at 0.
 */
enum class ExtraFieldType(val intValue: Int, val stringValue: String) {
    TEXT(1, "TEXT"),
    NUMBER(2, "NUMBER"),
    DATE(3, "DATE"),
    CHECK(4, "CHECK")

}
