/*
 * Keeps one image as raw bytes in an ORMLite table row.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "photo")
class Photo {

    /**
     * Database-generated; 0 until inserted.
     */
    @DatabaseField(generatedId = true)
    var id: Int = 0
    /**
     * Stored as a BLOB column.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    var imageBytes: ByteArray? = null

}
