/*
 * Maps a named URL row of the webView table; the database generates the integer id on insert.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "webView")
class WebView {
    @DatabaseField(generatedId = true)
    var id: Int = 0

    @DatabaseField
    var name: String? = null

    @DatabaseField
    var url: String? = null
}
