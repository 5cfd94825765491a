/*
 * Hosts the web view screen. onCreate builds a navigation drawer from injected use cases, adds a
 * WebViewFragment if the container holds none, and creates a WebViewPresenter from the name and
 * URL carried in the launching intent. The view and presenter are linked only in onStart, which
 * hands the presenter to the view before starting it, and onStop stops the presenter.
 * getDefaultIntent writes the extras that onCreate reads back, so both must keep the same keys.
 */
package com.cynovio.holmes.presentation.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.util.InjectionCore
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.Iconics

/**
 * Activity that hosts a web view screen.
 */
class WebViewActivity : AppCompatActivity(), WebViewContract.Navigator {

    private var presenter: WebViewContract.Presenter? = null
    private var view: WebViewContract.View? = null

    companion object {
        const val EXTRA_WEB_VIEW_NAME = "com.cynovio.holmes.WEB_VIEW_NAME"
        const val EXTRA_WEB_VIEW_URL = "com.cynovio.holmes.WEB_VIEW_URL"
        const val EXTRA_WEB_VIEW_ID = "com.cynovio.holmes.EXTRA_WEB_VIEW_ID"
        const val EXTRA_IS_WEB_VIEW = "com.cynovio.holmes.EXTRA_IS_WEB_VIEW"

        private val TAG = WebViewActivity::class.java.simpleName

        fun getDefaultIntent(context: Context, webView: WebView): Intent {

            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(EXTRA_IS_WEB_VIEW, true)
            intent.putExtra(EXTRA_WEB_VIEW_NAME, webView.name)
            intent.putExtra(EXTRA_WEB_VIEW_URL, webView.url)
            intent.putExtra(EXTRA_WEB_VIEW_ID, webView.id)

            return intent
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.i(TAG, "Create Activity = WebView")

        setContentView(R.layout.activity_webview)

        Iconics.registerFont(GoogleMaterial())

        // Falls back to 0 when the intent has no id extra. The id goes only to the drawer, while
        // only the name and URL reach the presenter.
        val id = intent.getIntExtra(EXTRA_WEB_VIEW_ID, 0)

        val useCaseHandler = InjectionCore.provideUseCaseHandler()
        val allTaskScreenUseCase = InjectionCore.provideAllTaskScreenUseCase()
        val allUnreadMessagesUseCases = InjectionCore.provideGetAllUnreadMessageUseCase(this)
        val getAllWebViewUseCase = InjectionCore.provideGetAllWebViewUseCase()
        val sessionValuesDataSource = SessionLocalDataSource.getInstance()

        val drawerDelegate = DrawerDelegate(useCaseHandler,
                allTaskScreenUseCase, allUnreadMessagesUseCases,
                getAllWebViewUseCase, sessionValuesDataSource)

        drawerDelegate.initializeDrawer(this, R.id.toolbar_webview, R.layout.activity_webview, id)

        // Create the fragment
        view = supportFragmentManager.findFragmentById(R.id.webView_container) as? WebViewContract.View
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only when the container is empty, which avoids stacking duplicates.
        if (view == null) {
            view = WebViewFragment()
            ActivityUtils.addFragmentToActivity(
                    supportFragmentManager, view as Fragment, R.id.webView_container)
        }


        val webViewName = intent.getStringExtra(EXTRA_WEB_VIEW_NAME)
        val webViewUrl = intent.getStringExtra(EXTRA_WEB_VIEW_URL)
        // getStringExtra returns null for an absent extra, so the name and URL can be null if the
        // activity was started without getDefaultIntent.
        val webView = WebView()
        webView.name = webViewName
        webView.url = webViewUrl

        // Create the presenter
        presenter = WebViewPresenter(view!!, this, webView)
    }

    override fun onStart() {
        super.onStart()
        // The view gets the presenter here rather than in onCreate, so it is set again on every
        // start, before start() runs.
        view?.presenter = presenter
        presenter?.start()
    }

    override fun onStop() {
        super.onStop()
        presenter?.stop()
    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {

    }
}
