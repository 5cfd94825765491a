/*
 * Declares WebView access with Int keys plus a replaceAll over a list.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.WebView

interface WebViewDao : DaoTemplate<WebView, Int> {
    fun replaceAll(webViews: List<WebView>)
}
