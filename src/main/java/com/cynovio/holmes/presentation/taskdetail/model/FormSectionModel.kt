/*
 * Mutable holder for one form header section: the fields listed under a header id for a mobile
 * task id, a private widget list, and a dirty flag. The constructors start from an empty field
 * list and can copy fields into it.
 */
package com.cynovio.holmes.presentation.taskdetail.model

import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.widget.FormWidget

/**
 * Represents the presentation model of a form header section.
 *
 */
class FormSectionModel {

    var formFields: MutableList<FormField>? = mutableListOf()
    private val formWidgets: MutableList<FormWidget> = mutableListOf()
    var headerId: Int = 0
    var mobileTaskId: Int = 0
    var isDirty = false

    constructor()

    constructor(headerId: Int, mobileTaskId: Int) {
        this.headerId = headerId
        this.mobileTaskId = mobileTaskId
    }

    /**
     * Runs the id constructor first, then copies the given fields into the initially empty list,
     * so later changes to the caller's list are not seen here.
     */
    constructor(formFields: List<FormField>, headerId: Int, mobileTaskId: Int) : this(headerId, mobileTaskId) {
        this.formFields!!.addAll(formFields)
    }
}
