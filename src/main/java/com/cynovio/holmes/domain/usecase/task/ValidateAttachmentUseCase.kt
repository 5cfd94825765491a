/*
 * Checks, before an online-only action runs, whether the request's tasks point at attachment files
 * or signature images that are missing or empty. executeUseCase first has formDataSource attach
 * forms to the tasks, then validateTasks scans each task's own attachments, its photo and
 * e-signature form fields and its remark attachments, building one combined message and a sticky
 * status flag. As a side effect, empty remark attachments are deleted and unlinked from their
 * remarks, and they never by themselves turn the flag false. The callback fails only when a
 * message exists and the flag is false; an error while attaching forms is logged and reported as
 * success.
 */
package com.cynovio.holmes.domain.usecase.task

import android.net.Uri
import android.text.TextUtils

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Filter
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.FormDataSource
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment

import java.io.File

import org.apache.commons.lang3.tuple.Pair

class ValidateAttachmentUseCase(
        internal val photoDataSource: PhotoDataSource,
        private val remarkDataSource: RemarkDataSource,
        private val attachmentDataSource: AttachmentDataSource,
        private val formDataSource: FormDataSource)
    : UseCase<UseCaseRequest<ValidateAttachmentUseCase.Request>, UseCaseResponse<Void>>() {

    private val TAG = ValidateAttachmentUseCase::class.java.simpleName

    /**
     * The null check runs before the action check, so a Request that never had addTask called
     * fails even for actions that are not online-only.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val requestValue = requestValues.requestValue
        val tasks = requestValue.tasks
        if (tasks == null) {
            useCaseCallback?.onFailure(Exception("No tasks to validate"))
            return
        }
        // Actions that are not online-only skip everything below, so no files are examined and no
        // remark attachments are cleared.
        if (!requestValue.action.isOnlineOnly) {
            useCaseCallback?.onSuccess(null)
            return
        }

        formDataSource.attachForms(tasks, object : LoadDataCallback<List<Task>?> {
            override fun onSuccess(data: List<Task>?) {
                // A null task list from attachForms leaves pair null, which falls through to
                // success.
                val pair = data?.let { validateTasks(it) }
                if (pair?.left != null) {
                    Logger.w(TAG, "Empty attachment found: " + pair.left)
                }
                // Fails only when some task had an empty attachment and the status flag was
                // cleared. The flag stays set only when no task reported empty task or field
                // attachments.
                if (pair?.left != null && !pair.right) {
                    useCaseCallback?.onFailure(Exception(pair.left))
                } else {
                    useCaseCallback?.onSuccess(null)
                }
            }

            // Failing to attach forms does not block the action: the error is logged and success
            // is reported without any file checks.
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to attach forms to task.", e)
                useCaseCallback?.onSuccess(null)
            }
        })
    }

    /**
     * Returns the accumulated message, which is null when no task had any empty item, plus the
     * flag. Example: task A with only an empty remark attachment gives message "A…" and flag true,
     * so the caller logs it but succeeds; adding task B with an empty photo field makes the flag
     * false and the caller fails with both tasks' text.
     */
    private fun validateTasks(tasks: List<Task>): Pair<String?, Boolean> {
        var message: String? = null
        var status = true   // allemptyAttachmentsCleared
        for (task in tasks) {
            val emptyTaskAttachments = getMobileAttachments(task)
            val emptyFieldAttachments = getFieldsWithEmptyAttachment(task)
            val emptyRemarkAttachments = getRemarksWithEmptyAttachment(task)
            // The flag is sticky: once any task fails to qualify, it stays false for all later tasks.
            val allSame = status
            // A task qualifies when it has no empty field or task attachments; empty remark
            // attachments are cleared below.
            status = allSame &&
                    (CollectionUtil.isEmpty(emptyFieldAttachments) &&
                            CollectionUtil.isEmpty(emptyTaskAttachments))
            // The three negated checks let a task through only when none of its three lists is
            // non-empty; such a task adds no text and has nothing cleared.
            if (!CollectionUtil.isNotEmpty(emptyFieldAttachments) && !CollectionUtil.isNotEmpty(emptyTaskAttachments) && !CollectionUtil.isNotEmpty(emptyRemarkAttachments)) {
                continue
            }
            message = formatMessage(message, task.taskNumber, emptyTaskAttachments, emptyFieldAttachments, emptyRemarkAttachments)
            // Clearing runs after formatting, so the message still counts these remarks'
            // attachments before they are unlinked.
            clearEmptyRemarksAttachment(emptyRemarkAttachments)
        }
        return Pair.of(message, status)
    }

    /**
     * Returns null when the task has no attachment list; otherwise returns the attachments whose
     * mobileFileName is set and whose file is missing or zero length. The list is copied before
     * filtering.
     */
    private fun getMobileAttachments(task: Task): List<TaskAttachment>? {
        val attachments = task.attachments ?: return null
        return CollectionUtil.find(ArrayList(attachments), object : Filter<TaskAttachment> {
            override fun shouldAdd(attachment: TaskAttachment): Boolean {
                if (!TextUtils.isEmpty(attachment.mobileFileName)) {
                    val uri = Uri.parse(attachment.mobileFileName)
                    return isFileEmpty(uri)
                }
                return false
            }
        })
    }

    /**
     * Gathers matching fields from every form of the task into one list, which is empty rather
     * than null when nothing matches.
     */
    private fun getFieldsWithEmptyAttachment(task: Task): List<FormField> {
        val fields = ArrayList<FormField>()

        // Requires forms to be set on the task, which is why executeUseCase attaches forms before
        // validating; a null forms list throws here.
        val forms = task.forms!!//Collect fields with empty images from all forms
        for (form in ArrayList(forms)) {
            val emptyFormFields = CollectionUtil.find(form.fields, object : Filter<FormField> {
                override fun shouldAdd(field: FormField): Boolean {
                    // Photo Fields
                    var photoFieldWithEmptyImage = false
                    // For photo fields, mobileValue is a file location parsed as a URI.
                    if (FieldType.PHOTO.intValue == field.type && field.mobileValue != null) {
                        val uri = Uri.parse(field.mobileValue)
                        photoFieldWithEmptyImage = isFileEmpty(uri)
                    }

                    // Esignature Field
                    var eSignatureFieldWithEmptyImage = false
                    // For e-signature fields, mobileValue holds a numeric photo id; characters up
                    // to and including space are trimmed first, so " 42 " looks up photo 42. A
                    // photo whose imageBytes is null is not counted as empty.
                    if (!photoFieldWithEmptyImage && FieldType.ESIGNATURE.intValue == field.type && field.mobileValue != null) {
                        if (!TextUtils.isEmpty(field.mobileValue!!.trim { it <= ' ' })) {
                            val photo = photoDataSource.getPhoto(field.mobileValue!!.trim { it <= ' ' }.toInt())
                            // A missing photo counts as empty
                            eSignatureFieldWithEmptyImage = photo == null || (photo.imageBytes != null && photo.imageBytes!!.size == 0)
                        }
                    }

                    return photoFieldWithEmptyImage || eSignatureFieldWithEmptyImage
                }
            })
            if (emptyFormFields != null) {
                fields.addAll(emptyFormFields)
            }
        }
        return fields
    }

    /**
     * Picks remarks whose attachment names a mobile file that is missing or zero length; remarks
     * without an attachment are ignored.
     */
    private fun getRemarksWithEmptyAttachment(task: Task): List<Remark>? {
        return CollectionUtil.find<Remark>(task.remarks, object : Filter<Remark> {
            override fun shouldAdd(remark: Remark): Boolean {
                val attachment = remark.attachment
                if (attachment != null && !TextUtils.isEmpty(attachment.mobileFileName)) {
                    val uri = Uri.parse(attachment.mobileFileName)
                    return isFileEmpty(uri)
                }
                return false
            }
        })
    }

    internal fun isFileEmpty(uri: Uri): Boolean {
        val file = File(uri.path)
        return !file.exists() || file.length() == 0L
    }

    /**
     * Builds one block per task: the task number line, then optional lines naming empty task
     * attachments by fileName and fields by label, and for remarks only their count. Example:
     * existing "T1\n…" plus task T2 with two empty remarks gives the old text, a newline, then
     * "T2\nRemarks Attachments Count : 2\n".
     */
    private fun formatMessage(existingMessage: String?, taskNumber: String?, emptyTaskAttachments: List<TaskAttachment>?, emptyFieldAttachments: List<FormField>?,
                              emptyRemarkAttachments: List<Remark>?): String {
        var message = taskNumber!! + "\n"
        if (CollectionUtil.isNotEmpty(emptyTaskAttachments)) {
            message += "Task Attachments : " + CollectionUtil.transform(emptyTaskAttachments!!,
                    object : Transformer<String, TaskAttachment> {
                        override fun transform(objectToTransform: TaskAttachment): String? {
                            return objectToTransform.fileName
                        }
                    }).toString() + "\n"
        }
        if (CollectionUtil.isNotEmpty(emptyFieldAttachments)) {
            message += "Field Attachments : " + CollectionUtil.transform(emptyFieldAttachments!!, object : Transformer<String, FormField> {
                override fun transform(field: FormField): String? {
                    return field.label
                }
            }).toString() + "\n"
        }
        if (CollectionUtil.isNotEmpty(emptyRemarkAttachments)) {
            message += "Remarks Attachments Count : " + CollectionUtil.transform(emptyRemarkAttachments!!,
                    object : Transformer<String, Remark> {
                        override fun transform(objectToTransform: Remark): String? {
                            return objectToTransform.attachment!!.fileName
                        }
                    }).size + "\n"
        }
        if (existingMessage != null) {
            message = existingMessage + "\n" + message
        }
        return message
    }

    /**
     * Each remark's attachment is handed to deleteAttachment first, then nulled on the remark and
     * saved through createRemarks. The attachment must be passed before it is nulled. The outcomes
     * of both calls are only logged and never change the validation result, and the remark is
     * unlinked whatever the delete outcome.
     */
    private fun clearEmptyRemarksAttachment(emptyRemarkAttachments: List<Remark>?) {
        if (emptyRemarkAttachments == null || emptyRemarkAttachments.isEmpty()) {
            return
        }
        Logger.w(TAG, "Started clearing remarks with empty images, count: " + emptyRemarkAttachments.size)
        for (remark in emptyRemarkAttachments) {
            attachmentDataSource.deleteAttachment(remark.attachment!!, object : LoadDataCallback<Void?> {
                override fun onSuccess(data: Void?) {
                    Logger.w(TAG, "Remark Attachment deleted")
                    Logger.w(TAG, "Empty remark attachment deleted")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error occurred while deleting attachment.", e)
                }
            })
            remark.attachment = null
            remarkDataSource.createRemarks(remark, object : LoadDataCallback<Remark?> {
                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error occurred while saving remarks.", e)
                }

                override fun onSuccess(data: Remark?) {
                    Logger.w(TAG, "Remark Attachment cleared")
                }
            })
        }
    }

    /**
     * tasks stays null until the first addTask call, and executeUseCase treats a null list as a
     * failure.
     */
    class Request(val action: Action) {
        var tasks: MutableList<Task>? = null
            private set

        fun addTask(task: Task) {
            if (tasks == null) {
                tasks = ArrayList()
            }
            tasks!!.add(task)
        }

    }
}
