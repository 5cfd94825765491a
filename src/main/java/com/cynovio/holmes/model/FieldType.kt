/*
 * Lists form field kinds with codes 0 to 20 and display names; the companion checks answer
 * questions about a raw integer code without converting it to a constant.
 */
package com.cynovio.holmes.model

enum class FieldType(val intValue: Int, val stringValue: String) {
    TEXT(0, "Text"),
    PARAGRAPH(1, "Paragraph"),
    RADIO(2, "Radio"),
    CHECK(3, "Check"),
    LIST(4, "List"),
    HEADER1(5, "Header1"),
    HEADER2(6, "Header2"),
    DATE(7, "Date"),
    NUMBER(8, "Number"),
    CONTACTNO(9, "ContactNo"),
    EMAIL(10, "Email"),
    PHOTO(11, "Photo"),
    FILLER(12, "Filler"),
    ESIGNATURE(13, "ESignature"),
    ADDRESS(14, "Address"),
    LABEL(15, "Label"),
    CALCULATION(16, "Calculation"),
    DATETIME(17, "DateTime"),
    BARCODE(18, "Barcode"),
    TIME(19, "Time"),
    RANDOMCODEGENERATOR(20, "RandomCodeGenerator");

    companion object {
        /**
         * Only photo (11) and e-signature (13) are unprintable, so codes outside 0..20 count as
         * printable too.
         */
        fun isPrintable(intValue: Int): Boolean {
            return PHOTO.intValue != intValue && ESIGNATURE.intValue != intValue
        }

        /**
         * Headers 5 and 6, filler 12, calculation 16 and label 15 return false; every other code,
         * unknown ones included, is editable.
         */
        fun isEditable(intValue: Int): Boolean {
            if (HEADER1.intValue == intValue) {
                return false
            }
            if (HEADER2.intValue == intValue) {
                return false
            }
            if (FILLER.intValue == intValue) {
                return false
            }
            return if (CALCULATION.intValue == intValue) {
                false
            } else LABEL.intValue != intValue
        }
    }
}
