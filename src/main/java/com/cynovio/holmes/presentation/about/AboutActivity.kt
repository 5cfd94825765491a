/*
 * Hosts the About screen. On creation it builds the navigation drawer, places an AboutFragment in
 * the container, and wires an AboutPresenter to that fragment with this activity as its navigator.
 * The presenter is started and stopped with the activity's onStart and onStop, so the fragment's
 * version label is filled each time the screen becomes visible. Navigation requests from the
 * presenter land here. They open a TextReaderActivity for the legal texts, an external browser for
 * URLs read from remote config, or the library license list.
 */
package com.cynovio.holmes.presentation.about

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBarDrawerToggle
import android.view.Menu
import android.view.MenuItem

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.activity.extensions.launchBrowserWith
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.util.InjectionCore
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder

class AboutActivity : BaseActivity(), AboutContract.Navigator {

    /**
     * Created at the end of onCreate; onStart and onStop dereference it with !!, so it must be set
     * by then.
     */
    private var presenter: AboutContract.Presenter? = null
    private var drawerToggle: ActionBarDrawerToggle? = null

    /**
     * Supplies the two URLs opened by the browser-launching navigator methods; assigned in
     * onCreate before any click can reach them.
     */
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()
        Logger.i(TAG, "Create Activity = About")
        // The drawer delegate gets its use cases and session source here, then receives this
        // screen's toolbar, layout and drawer item ids.
        val delegate = DrawerDelegate(InjectionCore.provideUseCaseHandler(), InjectionCore.provideAllTaskScreenUseCase(), InjectionCore.provideGetAllUnreadMessageUseCase(context), InjectionCore.provideGetAllWebViewUseCase(), SessionLocalDataSource.getInstance())
        delegate.initializeDrawer(this, R.id.toolbar_about, R.layout.activity_about, R.id.nav_about)

        // Set up the UI Fragment
        val fragment = AboutFragment()
        // Replace, rather than add, leaves a single fragment under ABOUT_TAG in about_container
        // even when onCreate runs again.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.about_container, fragment, ABOUT_TAG)
        // The commit is scheduled rather than immediate, so the fragment's view may not exist yet;
        // the presenter is only linked below and does not touch the view until onStart.
        transaction.commit()

        // Create the presenter
        presenter = AboutPresenter(fragment, this)
    }

    override fun onStart() {
        super.onStart()
        // start() sets the version label and hides the debug section, both of which read the
        // fragment's inflated view.
        presenter!!.start()
    }

    override fun onStop() {
        super.onStop()
        presenter!!.stop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false means no options menu is shown for this screen.
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up (home) behaves like the back button; any other item falls through to the base class.
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun showTermsAndConditions() {
        // Passes resource ids; TextReaderActivity.getIntent resolves the content id to a URL
        // string and keeps the title as an id.
        startActivity(TextReaderActivity.getIntent(this, R.string.content_terms_and_conditions, R.string.activity_title_terms_and_conditions))
    }

    override fun showPrivacyPolicyScreen() {
        startActivity(TextReaderActivity.getIntent(this, R.string.content_privacy_policy, R.string.activity_title_privacy_policy))
    }

    override fun showCormantWebsite() {
        // Hands the remote-config URL to launchBrowserWith.
        launchBrowserWith(remoteConfigDataSource!!.cormantUrl)
    }

    override fun showPowerformWebsite() {
        launchBrowserWith(remoteConfigDataSource!!.learnMoreUrl)
    }

    override fun showLicenses() {
        // Opens the license list as its own activity with licenses shown and a title from
        // resources; withFields passes the generated string resource fields so the library can
        // read its metadata from them.
        LibsBuilder()
                //provide a style
                .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                .withLicenseShown(true)
                .withFields(R.string::class.java.fields)
                .withActivityTitle(getString(R.string.about_licenses_title))
                .start(this)

    }

    companion object {

        private val TAG = AboutActivity::class.java.name
        /**
         * Fragment tag used when placing AboutFragment in about_container.
         */
        private val ABOUT_TAG = "com.cynovio.holmes.ABOUT_FRAGMENT"

        /**
         * Explicit intent with no extras; starting it opens this screen.
         */
        fun getDefaultIntent(context: Context): Intent {
            return Intent(context, AboutActivity::class.java)
        }
    }
}
