/*
 * Interface for receiving a click on an item value, given its id and the value.
 */
package com.cynovio.holmes.commons.ui.widget.util.action

interface ActionItemClickListener {

    fun onItemValueClick(valueId: String, value: String)

}
