/*
 * Declares the callback-based contract for loading all stored web views and for replacing them
 * with a given, possibly null, list.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.WebView

interface WebViewDataSource {

    fun findAll(callback: LoadDataCallback<List<WebView>>)

    fun replaceAll(webViews: List<WebView>?, callback: LoadDataCallback<Void>)

}
