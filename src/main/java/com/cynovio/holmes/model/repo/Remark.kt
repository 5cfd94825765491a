/*
 * Maps a remark on a task for ORMLite, linking to its task by the taskId column and to an optional
 * attachment.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "remark")
class Remark {

    /**
     * Unique but not the primary key; the generated mobileRemarkId is.
     */
    @DatabaseField(unique = true)
    var id: String? = null

    @Transient
    @DatabaseField(columnName = "taskId", foreign = true)
    var task: Task? = null

    @DatabaseField
    var author: String? = null

    @DatabaseField
    var message: String? = null

    @DatabaseField(dataType = DataType.DATE_LONG)
    var timestamp: Date? = null

    /**
     * Loaded with the remark, following nested foreign fields up to three levels.
     */
    @DatabaseField(columnName = "attachmentId", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    var attachment: TaskAttachment? = null

    @Transient
    @DatabaseField(generatedId = true)
    var mobileRemarkId: Int = 0

}
