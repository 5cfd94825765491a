/*
 * Reference data column kinds, each pairing an int code with a matching name.
 */
package com.cynovio.holmes.model

enum class RefDataColumnType(var intValue: Int, var stringValue: String?) {
    Text(1, "Text"),
    Numeric(2, "Numeric"),
    Date(3, "Date"),
    Table(4, "Table")
}
