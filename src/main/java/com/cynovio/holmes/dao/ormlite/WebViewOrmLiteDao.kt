/*
 * Reads web views from an OrmLite Dao keyed by Int and can replace the whole stored set at once.
 * findAll returns every row, and find queries the id column for the first match, giving null when
 * none matches. replaceAll runs in one OrmLite batch that deletes every stored web view and then
 * inserts each given one.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.WebViewDao
import com.cynovio.holmes.model.repo.WebView
import com.j256.ormlite.dao.Dao

import java.sql.SQLException

import org.jetbrains.annotations.NotNull

/**
 * OrmLite implementation of the Web View Dao
 */
class WebViewOrmLiteDao(
        @NotNull private val webViewDao: Dao<WebView, Int>
) : WebViewDao {
    override fun delete(@NotNull src: WebView): Int {
        TODO("not implemented")
    }

    override fun save(@NotNull src: List<WebView>) {
        TODO("not implemented")
    }

    override fun save(@NotNull src: WebView) {
        TODO("not implemented")
    }

    @Throws(SQLException::class)
    override fun findAll(): List<WebView> {
        return webViewDao.queryForAll()
    }

    @Throws(SQLException::class)
    override fun find(@NotNull id: Int): WebView? {
        return webViewDao.queryBuilder().where().eq("id", id).queryForFirst()
    }

    override fun get(@NotNull id: Int): WebView {
        TODO("not implemented")
    }

    override fun replaceAll(@NotNull webViews: List<WebView>) {
        try {
            webViewDao.callBatchTasks<Void?> {
                // findAll runs inside the batch, so it deletes the rows present when the batch
                // starts; an empty input list leaves the table empty.
                webViewDao.delete(findAll())
                webViews.forEach {
                    webViewDao.create(it)
                }
                null
            }
        } catch (e: Exception) {
            // Any failure in the batch becomes this generic Exception, so callers see neither the
            // original type nor its message.
            throw Exception("Error encountered while replacing Web Views.")
        }
    }

    override fun create(src: WebView) {
    }
}
