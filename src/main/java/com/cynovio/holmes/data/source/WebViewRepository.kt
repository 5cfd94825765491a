/*
 * Passes web view lookups and replacements straight to a single local WebViewDataSource, with no
 * caching and no remote source of its own.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.WebView

class WebViewRepository(private val localDataSource: WebViewDataSource) : WebViewDataSource {


    override fun findAll(callback: LoadDataCallback<List<WebView>>) {
        localDataSource.findAll(callback)
    }

    override fun replaceAll(webViews: List<WebView>?, callback: LoadDataCallback<Void>) {
            localDataSource.replaceAll(webViews, callback)
    }


    companion object {

        /**
         * Builds a new repository on each call rather than returning a shared instance.
         */
        fun getInstance(localDataSource: WebViewDataSource): WebViewRepository {
            return WebViewRepository(localDataSource)
        }

    }

}
