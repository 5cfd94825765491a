/*
 * Saves a form field and its attachment as a fixed chain of asynchronous saves: the attachment's
 * captured location first, then the attachment, then the field itself. Each step starts the next
 * from its success callback. It also replaces the in-memory reference with the saved object the
 * data source returns, so later saves carry the stored version. Any failure stops the chain and
 * goes to useCaseCallback, and success is reported only after the field save completes.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AddressDataSource
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TaskAttachment

class AddAttachmentToFormFieldUseCase constructor(private val formFieldDataSource: FieldDataSource, private val attachmentDataSource: AttachmentDataSource, private val addressDataSource: AddressDataSource) : UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>>() {

    companion object {
        private val TAG = "AddAttachmentToFormFieldUseCase"
    }

    /**
     * A field without an attachment goes straight to saveFormField, and a null field fails at once
     * without touching any data source.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<FormField>) {
        val formfield: FormField? = requestValues.requestValue
        if (formfield != null) {
            if (formfield.attachment != null) {
                val taskAttachment: TaskAttachment = formfield.attachment!!
                if (taskAttachment.capturedLocation != null) {
                    addressDataSource.saveAddress(taskAttachment.capturedLocation!!, object : LoadDataCallback<Address> {
                        override fun onSuccess(data: Address?) {
                            Logger.d(TAG, "Succesfully saved FormField attachment address.")
                            // The saved Address replaces the captured location before the
                            // attachment is saved, so the attachment refers to the stored address.
                            taskAttachment.capturedLocation = data
                            saveAttachment(formfield, taskAttachment)
                        }

                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }
                    })
                } else {
                    saveAttachment(formfield, taskAttachment)
                }
            } else {
                saveFormField(formfield)
            }

        } else {
            useCaseCallback?.onFailure(Exception("Cannot perform adding of attachment to null form field."))
        }
    }

    private fun saveFormField(formField: FormField) {
        formFieldDataSource.saveField(formField, object : LoadDataCallback<Void> {
            override fun onSuccess(data: Void?) {
                Logger.d(TAG, "FormField  successfully saved.")
                // The response carries no data, and this is the only place the use case reports
                // success.
                useCaseCallback?.onSuccess(null)
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    private fun saveAttachment(formField: FormField, attachment: TaskAttachment) {
        attachmentDataSource.saveAttachment(attachment, object : LoadDataCallback<TaskAttachment> {
            override fun onSuccess(data: TaskAttachment?) {
                Logger.d(TAG, "FormField attachment successfully saved.")
                // The field takes the attachment object returned by the data source before the
                // field itself is saved.
                formField.attachment = data
                saveFormField(formField)
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }
}
