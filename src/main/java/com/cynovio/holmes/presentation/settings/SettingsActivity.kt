/*
 * Hosts the settings screen. onCreate sets the layout, wires the navigation drawer through
 * DrawerDelegate with use cases from InjectionCore, adds a SettingsFragment and builds a
 * SettingsPresenter around it. The fragment serves as the contract View, and the activity serves
 * as Navigator and Permission, so the presenter can open the config download screen through
 * showConfigDownload. The presenter is created last, after the fragment exists, because it takes
 * that fragment as its view.
 */
package com.cynovio.holmes.presentation.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.util.InjectionCore

class SettingsActivity : AppCompatActivity(),
        SettingsContract.Permission,
        SettingsContract.Navigator {

    private lateinit var presenter: SettingsContract.Presenter
    /**
     * Holds the fragment cast to the contract View; it is assigned in onCreate.
     */
    private var view: SettingsContract.View? = null
    private var drawerDelegate: DrawerDelegate? = null
    private var toggle: ActionBarDrawerToggle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_settings)

        val handler = InjectionCore.provideUseCaseHandler()
        val getAllTaskScreenUseCase = InjectionCore.provideAllTaskScreenUseCase()
        val getAllUnreadMessagesUseCase = InjectionCore.provideGetAllUnreadMessageUseCase(this)
        val getAllWebViewUseCase = InjectionCore.provideGetAllWebViewUseCase()
        val sessionPreferences = SessionLocalDataSource.getInstance()

        drawerDelegate = DrawerDelegate(handler, getAllTaskScreenUseCase, getAllUnreadMessagesUseCase, getAllWebViewUseCase, sessionPreferences)
        // Gives the drawer this screen's toolbar, layout and settings menu entry ids.
        drawerDelegate?.initializeDrawer(this, R.id.toolbar_settings, R.layout.activity_settings, R.id.nav_settings)

        val settingsFragment: Fragment = SettingsFragment()
        ActivityUtils.addFragment(supportFragmentManager, R.id.grp_settings_fragmentContainer, settingsFragment, TAG_SETTINGS_FRAGMENT)

        // Throws ClassCastException if SettingsFragment does not implement SettingsContract.View.
        view = settingsFragment as SettingsContract.View
        // The activity itself is handed in, and it implements both Navigator and Permission.
        presenter = SettingsPresenter(
                view!!,
                this,
                SettingsLocalDataSource.getInstance(),
                InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideCheckDownloadUseCase())
    }

    /**
     * Called through the Navigator contract; it launches ConfigDownloadActivity from this
     * activity.
     */
    override fun showConfigDownload() {
        ConfigDownloadActivity.startActivityFrom(this)
    }

    /**
     * Returns true so the options menu is shown, though nothing is inflated into it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Passes the item to the drawer toggle when there is one; without a toggle, it returns false
     * to report the item unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return toggle?.onOptionsItemSelected(item) ?: false
    }

    companion object {
        /**
         * Tag under which SettingsFragment is added, so the fragment manager can look it up later.
         */
        const val TAG_SETTINGS_FRAGMENT = "com.cynovio.holmes.SETTINGS_FRAGMENT"
        /**
         * Starts this screen from any Context with an explicit intent that carries no extras.
         */
        fun startActivityFrom(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
