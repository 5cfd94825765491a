/*
 * Fills an Android list with task attachments. Each row shows the name, size and modified date,
 * plus download and delete buttons. Which controls show and which are enabled depends on whether
 * the attachment is local or archived, on the editable and photo-sync flags, and on the delete
 * predicate. Row clicks are passed back through the nested View interface. getView reads both
 * flags on every bind, so set them through the chained setters before rows are drawn.
 * totalFileSize only grows as attachments are added.
 */
package com.cynovio.holmes.presentation.attach

import android.support.v4.app.FragmentActivity
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FileUtil
import com.google.common.base.Predicate
import java.io.File
import java.util.ArrayList
import java.util.Date

class DocumentListAdapter constructor(val parentFragment: FragmentActivity,
                                      internal val sessionPreferences: SessionValuesDataSource,
                                      internal val view: View,
                                      private val isDeleteAttachmentEnabled: Predicate<TaskAttachment>)
    : BaseAdapter() {
    /**
     * Only addAttachment raises this value; clearDocuments, resetContent and
     * removeNonExistingFiles leave it unchanged, so it can exceed the sizes of the rows still
     * listed.
     */
    var totalFileSize: Long = 0
    private var isTaskEditable: Boolean = false
    private var isPhotoSyncEnabled: Boolean = false

    internal var taskAttachments = mutableListOf<TaskAttachment>()

    val attachments: List<TaskAttachment>
        get() = taskAttachments


    // Get item by index
    // Could also use taskAttachments[index]
    override fun getItem(index: Int): Any {
        return taskAttachments[index]
    }

    // Get item ID by index
    override fun getItemId(index: Int): Long {
        // The position is used as the ID, so an ID moves to a different item whenever a new
        // attachment is inserted at the front.
        return index.toLong()
    }

    override fun getView(index: Int, reuse: android.view.View?, parent: ViewGroup): android.view.View {
        // When reuse is null we need to inflate the view from the XML layout file
        var itemView = reuse
        if (itemView == null) {
            val inflater = this.parentFragment.layoutInflater
            // With a null root, the attach flag has no effect, and the inflated row itself is
            // returned.
            itemView = inflater.inflate(R.layout.task_scan_attach_doc, null, true)
        }

        // A recycled row keeps its holder in the tag, so the lookups below run once per row view.
        var holder = itemView!!.tag as ViewHolder?
        if (holder == null) {
            holder = ViewHolder()

            holder.fileName = itemView.findViewById(R.id.file_name)
            holder.fileSize = itemView.findViewById(R.id.file_size)
            holder.dateModified = itemView.findViewById(R.id.date_modified)
            holder.download = itemView.findViewById(R.id.download_doc)
            holder.delete = itemView.findViewById(R.id.delete_doc)
            itemView.tag = holder
        }

        val taskAttachment = taskAttachments[index]

        var file: File? = null
        val fileName: String?
        val displaySize: String
        if (taskAttachment.isLocalAttachment) {
            val mobileFileName = taskAttachment.mobileFileName
            // A local attachment is read from disk on each bind, so the size and date follow the
            // current file; a null mobileFileName throws here.
            file = File(mobileFileName!!)
            fileName = file.name
            displaySize = FileUtil.getReadableFileSize(file.length())
            val modified = DateTimeUtil.MOBILE_DATE_FORMAT.format(Date(file.lastModified()))
            holder.dateModified!!.text = modified
        } else {
            // use the file name set
            fileName = taskAttachment.fileName
            displaySize = FileUtil.getReadableFileSize(taskAttachment.length.toLong())
            holder.dateModified!!.text = ""
        }

        // Stamps the current time and agent on an attachment the first time it is shown, changing
        // the shared model. The stamp happens only when both fields are null, so one set field is
        // enough to skip it.
        if (taskAttachment.capturedDateTime == null && taskAttachment.authorId == null) {
            taskAttachment.capturedDateTime = DateTimeUtil.getDateAndConvertToWebformatToDate()
            taskAttachment.authorId = sessionPreferences.agentId
        }

        holder.fileName!!.visibility = android.view.View.VISIBLE
        holder.fileSize!!.visibility = android.view.View.VISIBLE
        holder.dateModified!!.visibility = android.view.View.VISIBLE
        holder.fileName!!.text = fileName
        holder.fileSize!!.text = displaySize

        if (taskAttachment.isArchive) {
            holder.fileName!!.isClickable = false
            holder.download!!.visibility = android.view.View.GONE
            holder.delete!!.visibility = android.view.View.GONE

            // The archive label is looked up on every bind because the holder does not cache it.
            val attachmentArchiveValue = itemView.findViewById<TextView>(R.id.field_archive_value)
            attachmentArchiveValue.visibility = android.view.View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.field_archive_value).visibility = android.view.View.GONE
            // For a remote row with photo sync on, this also requires the local file to exist. For
            // example, if the path is set but the file is missing, the name is disabled and
            // download is enabled.
            var isEnabled = taskAttachment.mobileFileName != null
            if (taskAttachment.isLocalAttachment) {
                holder.download!!.visibility = android.view.View.GONE
            } else {
                holder.download!!.visibility =
                        if (isTaskEditable) android.view.View.VISIBLE else android.view.View.GONE
                if (isPhotoSyncEnabled) {
                    isEnabled = isEnabled && taskAttachment.mobileFileName?.let { File(it).exists() } == true
                    holder.download!!.isEnabled = !isEnabled
                    holder.download!!.setOnClickListener { view.onDownloadDocumentClicked(taskAttachment) }
                } else {
                    holder.download!!.isEnabled = false
                }
            }
            // A local row is enabled whenever it has a path; it is not checked for existence here.
            holder.fileName!!.isEnabled = isEnabled
            holder.fileName!!.setOnClickListener {
                view.viewAttachment(taskAttachment.mobileFileName, taskAttachment.mimeType)
            }
            // The injected predicate decides for each attachment whether the delete button
            // appears.
            val isAttachmentDeleteEnabled = isDeleteAttachmentEnabled.apply(taskAttachment)
            holder.delete!!.visibility =
                    if (isAttachmentDeleteEnabled) android.view.View.VISIBLE else android.view.View.GONE
            holder.delete!!.setOnClickListener { view.removeDocumentAttachment(taskAttachment) }
        }

        return itemView
    }

    // Get count of how many items in the list
    override fun getCount(): Int {
        return taskAttachments.size
    }

    /**
     * Keeps all remote entries, but keeps local ones only if their path is non-null and the file
     * exists. Assigns a new list, so a list taken earlier from attachments keeps the old contents.
     */
    fun removeNonExistingFiles() {
        val tempAttachments = ArrayList<TaskAttachment>()
        for (currentAttachment in taskAttachments) {
            if (currentAttachment.isLocalAttachment) {
                val mobileFilePath = currentAttachment.mobileFileName
                if (mobileFilePath != null && File(mobileFilePath).exists()) {
                    tempAttachments.add(currentAttachment)
                }
            } else {
                tempAttachments.add(currentAttachment)
            }
        }
        taskAttachments = ArrayList(tempAttachments)
    }

    fun addAttachment(taskAttachment: TaskAttachment) {
        totalFileSize += taskAttachment.fileSize.toLong()
        // Inserting at 0 puts the newest attachment first.
        taskAttachments.add(0, taskAttachment)

        // isEmpty is BaseAdapter's count check, so after an add the list is shown and the empty
        // view hidden.
        view.showDocumentList(!isEmpty)
        view.showEmptyDocumentView(isEmpty)
    }

    fun clearDocuments() {
        // Empties the current list in place, so earlier references from attachments see it empty;
        // resetContent instead swaps in a new list.
        taskAttachments.clear()
    }

    internal fun resetContent() {
        taskAttachments = mutableListOf()
    }

    fun getTaskAttachments(): List<TaskAttachment> {
        return taskAttachments
    }

    /**
     * Returns the adapter so this setter can be chained with setPhotoSyncEnabled.
     */
    fun setTaskEditable(taskEditable: Boolean): DocumentListAdapter {
        isTaskEditable = taskEditable
        return this
    }

    fun setPhotoSyncEnabled(photoSyncEnabled: Boolean): DocumentListAdapter {
        isPhotoSyncEnabled = photoSyncEnabled
        return this
    }

    interface View {
        fun showEmptyDocumentView(isVisible: Boolean)

        fun showDocumentList(isVisible: Boolean)

        fun viewAttachment(mobileFileName: String?, mimeType: String?)

        fun onDownloadDocumentClicked(taskAttachment: TaskAttachment)

        fun removeDocumentAttachment(taskAttachment: TaskAttachment)
    }

    private inner class ViewHolder {
        internal var fileName: TextView? = null
        internal var fileSize: TextView? = null
        internal var dateModified: TextView? = null
        internal var download: ImageButton? = null
        internal var delete: ImageButton? = null
    }
}
