/*
 * Mutable holder of an identifier, a value and a FormField; the one-argument constructor leaves
 * identifier and value null, so any reader must handle nulls there.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.model.repo.FormField

class FormFieldUpdate {

	var identifier: String? = null
	var value: String? = null
	var formField: FormField? = null

	constructor(identifier: String, value: String, formField: FormField) {
		this.identifier = identifier
		this.value = value
		this.formField = formField
	}

	constructor(formField: FormField) {
		this.formField = formField
	}
}
