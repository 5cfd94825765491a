/*
 * Two kinds of change; FormFieldValueChangeEvent uses CALCULATION unless given another.
 */
package com.cynovio.holmes.broadcast.event

enum class ChangeEventType {
	REF_DATA,
	CALCULATION
}
