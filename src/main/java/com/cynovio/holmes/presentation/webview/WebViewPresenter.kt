/*
 * Drives the web view screen. start first copies the session cookies into the platform
 * CookieManager, then hands the model to the view and asks it to show the page. That order means
 * the cookies are in place before the WebView requests the URL. loadCookies clears all existing
 * cookies and then sets each cookie that PersistentCookieJar holds for the session base URL. When
 * there is no base URL, nothing is cleared or set.
 */
package com.cynovio.holmes.presentation.webview

import android.webkit.CookieManager
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.util.NetworkUtil

class WebViewPresenter(var view: WebViewContract.View, var navigator: WebViewContract.Navigator, var webView: WebView)
    : WebViewContract.Presenter
{
    private val sessionValuesDataSource: SessionValuesDataSource = SessionLocalDataSource.getInstance()

    override fun start()
    {
        loadCookies()
        view.setWebView(webView)
        view.showWebView()
    }

    override fun stop()
    {
        //nothing
    }

    override fun loadCookies()
    {
        val cookieJar = PersistentCookieJar.instance
        sessionValuesDataSource.baseUrl?.let {
            val url = NetworkUtil.getUrl(it)
            val cookies = cookieJar.getCookies(url!!)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Cookies are cleared first so the WebView sees only the cookies held in the jar for
            // this base URL.
            cookieManager.removeAllCookie()

            cookies?.forEach {
                //Process: Set each cookie, one at a time
                //cookie manager shall have one cookie of format KEY=VALUE
                val cookie = "${it.name()}=${it.value()}; Domain = ${it.domain()}"
                // Each cookie is set one at a time, keyed by its own domain, as a single
                // name=value pair with a Domain attribute.
                cookieManager.setCookie(it.domain(), cookie)
            }
        }
    }
}
