/*
 * Shows the page described by a WebView model in an Android WebView, with back, forward and
 * refresh buttons. onCreateView must run first, because showWebView returns without loading
 * anything until all three buttons are found. The presenter calls setWebView to store the model
 * and then showWebView. showWebView turns the model's url into an absolute address, wires up the
 * clients and loads the page. While the page loads, the activity title reads "Loading....", and it
 * becomes the model's name when progress reaches 100.
 */
package com.cynovio.holmes.presentation.webview

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.cynovio.holmes.R
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.presentation.BaseFragment
import com.mikepenz.iconics.view.IconicsImageView

/**
 * This class is responsible for presenting the WebView.
 */
class WebViewFragment : BaseFragment(), WebViewContract.View
{
    override var presenter: WebViewContract.Presenter? = null
    // The model passed in through setWebView; its url is overwritten with the resolved address
    // once showWebView runs.
    private var selectedWebView: WebView? = null
    private var webView: android.webkit.WebView? = null
    private var btnBack: IconicsImageView? = null
    private var btnForward: IconicsImageView? = null
    private var btnRefresh: IconicsImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val root = inflater.inflate(R.layout.fragment_web_view, container, false)
        webView = root.findViewById(R.id.report_webview)
        btnBack = root.findViewById(R.id.btn_back)
        btnForward = root.findViewById(R.id.btn_forward)
        btnRefresh = root.findViewById(R.id.btn_refresh)

        addListeners()
        return root
    }

    override fun showWebView()
    {
        // CustomWebViewClient needs non-null buttons, so nothing is wired or loaded before
        // onCreateView has found them.
        if (btnBack == null || btnForward == null || btnRefresh == null)
        {
            return
        }
        // The resolved address is written back into the model, so the refresh listener reloads the
        // same absolute URL.
        selectedWebView?.url = setUrl(selectedWebView)

        webView?.webViewClient = CustomWebViewClient(btnBack!!, btnForward!!, btnRefresh!!)

        webView?.settings?.javaScriptEnabled = true

        webView?.webChromeClient = object : WebChromeClient()
            {
                override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int)
                {
                    super.onProgressChanged(view, newProgress)
                    // Every progress callback below 100 sets the title to the loading text, and
                    // the callback at 100 replaces it with the model's name.
                    activity?.apply {
                        title = "Loading...."
                        if (newProgress == 100)
                        {
                            title = selectedWebView?.name
                        }
                    }
                }
            }
        // Loads whatever URL the model now holds; the presenter has already copied session cookies
        // into CookieManager before this call.
        webView?.loadUrl(selectedWebView?.url)
    }

    override fun setWebView(webView: WebView)
    {
        this.selectedWebView = webView
    }

    // Called from onCreateView right after the views are found, so the listeners capture the
    // fields as they stand at that time.
    private fun addListeners()
    {
        //button on click listeners
        btnRefresh?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                webView?.loadUrl(selectedWebView?.url)
            }
        })
        btnBack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Back and forward only move when the WebView has history in that direction;
                // otherwise a click does nothing.
                if (webView?.canGoBack()!!)
                {
                    webView?.goBack()
                }
            }
        })
        btnForward?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (webView?.canGoForward()!!)
                {
                    webView?.goForward()
                }
            }
        })
    }

    // A url that URLUtil.isValidUrl accepts is kept as it is. A relative path such as reports/7
    // fails that check and becomes sessionPreferences.baseUrl + "/reports/7".
    private fun setUrl(webView: WebView?): String?
    {
        if (webView == null)
        {
            return null
        }
        // URL is a full URL
        return if (URLUtil.isValidUrl(webView.url))
        {
            webView.url
        }
        else
        {
            sessionPreferences.baseUrl + "/" + webView.url
        }
    }

    // At the start of each page load, sets the back button visible only when there is history
    // behind and the forward button only when there is history ahead. Refresh is visible when
    // either exists; INVISIBLE keeps each button's space in the layout.
    private class CustomWebViewClient(private val btnBack: IconicsImageView, private val btnForward: IconicsImageView, private val btnRefresh: IconicsImageView): WebViewClient()
    {
        override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?)
        {
            btnBack.visibility = if (view?.canGoBack() == true) View.VISIBLE else View.INVISIBLE
            btnForward.visibility = if (view?.canGoForward() == true) View.VISIBLE else View.INVISIBLE
            btnRefresh.visibility = if (view?.canGoForward() == true || view?.canGoBack() == true) View.VISIBLE else View.INVISIBLE

            super.onPageStarted(view, url, favicon)
        }
    }
}
