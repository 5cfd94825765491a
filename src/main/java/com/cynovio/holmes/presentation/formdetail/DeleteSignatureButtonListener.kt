/*
 * Handles a click on a signature's delete button. If the field's lock type is locking, a yes/no
 * dialog asks first and only "yes" deletes; otherwise it deletes at once. continueDelete
 * re-enables the take-signature button, deletes any stored attachment through AttachmentService
 * and clears the field value.
 */
package com.cynovio.holmes.presentation.formdetail

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

import com.cynovio.holmes.R
import com.cynovio.holmes.model.LockFieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.service.AttachmentService
import com.cynovio.holmes.widget.FormSignature

class DeleteSignatureButtonListener(private val formSignature: FormSignature, private val attachmentService: AttachmentService) : View.OnClickListener {

    override fun onClick(v: View) {

        val listener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // Any button other than negative or positive does nothing.
                when (i) {
                    DialogInterface.BUTTON_NEGATIVE -> di.dismiss()
                    DialogInterface.BUTTON_POSITIVE -> continueDelete()
                }
            }
        }

        // Throws ClassCastException if formField is not a FormField.
        val field = formSignature.formField as FormField

        // check locking field type.
        if (LockFieldType.fromInt(field.lockFieldType).isLocking) {
            val context = v.context
            val builder = AlertDialog.Builder(context)
                    .setTitle(R.string.message_dialog_title_delete_signature)
                    .setMessage(R.string.delete_signature_alert_msg)

            builder.setNegativeButton(context.resources.getString(R.string.dialog_no), listener)
                    .setPositiveButton(context.resources.getString(R.string.dialog_yes), listener)
                    .show()
        } else {
            continueDelete()
        }
    }

    fun continueDelete() {
        // Throws if the take-signature button is null.
        formSignature.takeSignatureButton!!.isEnabled = true

        val field = formSignature.formField as FormField
        if (field.attachment != null) {
            // delete already created file
            attachmentService.delete(field.attachment!!)
            formSignature.updateFieldValue(null)
        }

        // Runs whether or not an attachment existed, so the value is always cleared.
        formSignature.updateFieldValue(null)
    }
}
