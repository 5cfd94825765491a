/*
 * Contract for the web view screen: the view is given a WebView and shows it, the presenter loads
 * cookies, and Navigator declares no members.
 */
package com.cynovio.holmes.presentation.webview

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.repo.WebView

interface WebViewContract {

    interface View : BaseView<Presenter> {

        fun setWebView(webView: WebView)

        fun showWebView()
    }


    interface Presenter : BasePresenter {

        fun loadCookies()
    }

    interface Navigator
}
