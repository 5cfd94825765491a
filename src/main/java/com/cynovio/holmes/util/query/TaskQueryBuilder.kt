/*
 * Builds an SQL statement string step by step. init writes the head, the table and WHERE. Each
 * applyFilter then joins the text so far to a filter through its operator's template, and build
 * returns the result.
 */
package com.cynovio.holmes.util.query

import java.text.MessageFormat

class TaskQueryBuilder(table: String, type: StatementType) {

    private val formatsMap: HashMap<String, String> = HashMap()
    private var query = "{0} FROM {1} WHERE "


    init {
        formatsMap[AND] = "{0} AND {1}"
        formatsMap[OR] = "{0} OR {1}"
        formatsMap[NONE] = "{0} {1}"
        formatsMap[IN] = "{0} IN ({1})"
        query = MessageFormat.format(query, type.value(), table)
    }

    fun applyFilter(operator: String, filter: String): TaskQueryBuilder {
        // Example: SelectAll on tasks followed by applyFilter(NONE, "a = 1") gives "SELECT * FROM
        // tasks WHERE  a = 1".
        query = MessageFormat.format(formatsMap[operator], query, filter)
        return this
    }

    fun applyFilter(operator: String, filter: List<String>): TaskQueryBuilder {
        query = MessageFormat.format(formatsMap[operator], query, convertListToCSV(filter))
        return this
    }

    fun count(): TaskQueryBuilder {
        // Replaces every asterisk in the text so far, including any in filters; a Delete statement
        // has none.
        query = query.replace("*", "COUNT(*)")
        return this
    }

    fun build(): String {
        return query
    }

    enum class StatementType private constructor(private val statementType: String) {

        SelectAll("SELECT *"), Delete("DELETE");

        internal fun value(): String {
            return statementType
        }
    }

    private fun convertListToCSV(valueList: List<String>): String {
        val builder = StringBuilder()

        for (value in valueList) {
            builder.append("'")
            // single quotes are doubled so the value stays inside its SQL literal
            builder.append(value.replace("'", "''"))
            builder.append("'")
            builder.append(",")
        }
        // Drops the trailing comma; an empty list passes -1 here, which throws
        // StringIndexOutOfBoundsException.
        return builder.deleteCharAt(builder.length - 1).toString()
    }

    companion object {

        val AND = "AND"
        val NONE = "NONE"
        val OR = "OR"
        val IN = "IN"
    }
}
