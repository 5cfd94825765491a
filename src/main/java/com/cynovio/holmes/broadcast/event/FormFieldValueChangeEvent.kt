/*
 * Value change event whose type defaults to CALCULATION; selectedValueId sits outside data-class
 * equality and copy.
 */
package com.cynovio.holmes.broadcast.event

data class FormFieldValueChangeEvent(override val update: FormFieldUpdate, val type: ChangeEventType = ChangeEventType.CALCULATION): FormFieldUpdateEvent {
	var selectedValueId: String? = null
}
