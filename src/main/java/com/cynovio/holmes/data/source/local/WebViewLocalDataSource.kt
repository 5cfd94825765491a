/*
 * Wraps the web view DAO so that reads and full replacements report through a callback, and passes
 * any DAO exception to onFailure.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.WebViewDao
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.model.repo.WebView

class WebViewLocalDataSource(private val webViewDao: WebViewDao) : WebViewDataSource {

    override fun findAll(callback: LoadDataCallback<List<WebView>>) {
        try {
            callback.onSuccess(webViewDao.findAll())
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }
    }

    /**
     * A null list skips the DAO, leaves the stored web views untouched and still reports success.
     */
    override fun replaceAll(webViews: List<WebView>?, callback: LoadDataCallback<Void>) {
        try {
            webViews?.let {
                webViewDao.replaceAll(webViews)
            }
            callback.onSuccess(null)
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }
    }

}
