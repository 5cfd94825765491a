/*
 * A FormFieldUpdateEvent that only wraps the FormFieldUpdate passed to its constructor.
 */
package com.cynovio.holmes.broadcast.event

class FormFieldCalculationCompleteEvent(override val update: FormFieldUpdate): FormFieldUpdateEvent
