/*
 * Contract shared by the calculation-complete and value-change events, each carrying a
 * FormFieldUpdate.
 */
package com.cynovio.holmes.broadcast.event

interface FormFieldUpdateEvent {
	val update: FormFieldUpdate
}
