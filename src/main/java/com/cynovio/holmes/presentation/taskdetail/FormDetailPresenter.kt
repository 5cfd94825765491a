/*
 * Presenter for the form detail screen. Its implemented helpers prepare form fields: ordering them
 * by sequence, detecting whether the first field is a top-level header, building a synthetic
 * HEADER1 field from the form title, and copying lists of header ids.
 */
package com.cynovio.holmes.presentation.taskdetail

import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.FormUtil

import java.util.Collections

class FormDetailPresenter(
    view: FormDetailContract.View, navigator: FormDetailContract.Navigator,
    permission: FormDetailContract.Permission, mobileTaskId: Int
) : FormDetailContract.Presenter {

    /**
     * Returns true for an empty collection, since the isEmpty check short-circuits before next()
     * could throw. Otherwise it returns true when the first field the iterator yields is not
     * HEADER1.
     */
    private fun isFirstElementNotHeader1(fields: Collection<FormField>): Boolean {
        val iterator = fields.iterator()
        return fields.isEmpty() || iterator.next().type != FieldType.HEADER1.intValue
    }

    // Orders the fields by ascending sequence
    private fun sortFields(formFields: MutableList<FormField>) {
        // The comparator returns the sequence difference, so sequences 3 and 7 compare as -4 and
        // the field with 3 comes first; the list is sorted in place.
        Collections.sort(formFields) { field, field1 -> field.sequence - field1.sequence }
    }

    // Builds a HEADER1 field that carries the form title
    private fun createDummyHeader1(currentForm: Form): FormField {
        val title = currentForm.title
        val field = FormField()
        field.form = currentForm
        // Both id and templateFieldId take the form's mobile id as a string.
        field.id = currentForm.formMobileId.toString()
        field.label = title
        field.type = FieldType.HEADER1.intValue
        field.templateFieldId = currentForm.formMobileId.toString()
        val fields = currentForm.fields
        // mobileFieldId is generated only when the form already has at least one field; otherwise
        // it keeps FormField's default.
        if (fields != null && fields.isNotEmpty()) {
            field.mobileFieldId = FormUtil.generateDummyHeaderId(currentForm, title)
        }
        return field
    }

    private fun addLockedHeaderIdToForm(formHeaderIds: List<String>): List<String> {
        // Returns a new list with the same ids in the same order, leaving the caller's list
        // unchanged.
        val list = ArrayList<String>()
        for (s in formHeaderIds) {
            list.add(s)
        }
        return list
    }

    private fun groupFieldsByHeader(currentForm: Form, forms: List<Form>, formIndex: Int) {

    }

    private fun populateCalcFields(form: Form) {

    }

    private fun sortCalcFields() {

    }

    fun init(forms: List<Form>) {

    }

    override fun start() {

    }

    override fun stop() {

    }

    override fun showSelectedForm(index: Int) {

    }

    override fun capturePhoto() {

    }

    override fun onPhotoCaptureSuccess(resultUri: String) {

    }

    override fun onPhotoCaptureFail(exception: Exception?) {

    }

    override fun captureSignature() {

    }

    override fun onSignatureCaptureCancelled() {

    }

    override fun onSignatureCaptureSuccess(value: String, attachment: TaskAttachment) {

    }

    override fun onSignatureCaptureFail(exception: Exception) {

    }
}
