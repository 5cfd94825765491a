/*
 * Hosts the service type list screen. onCreate enables icon fonts, inflates the layout, sets up
 * the toolbar and puts a ServiceTypeFragment into the container. It then builds the presenter with
 * that fragment as the view, the activity as the navigator, and collaborators from InjectionCore.
 * The Navigator methods either go back or open task detail and close this screen.
 */
package com.cynovio.holmes.presentation.servicetype

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.WindowManager

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.util.AndroidIconicsIconHelper
import com.cynovio.holmes.util.InjectionCore

class ServiceTypeActivity: AppCompatActivity(), ServiceTypeContract.Navigator {
    private var iconHelper: IconHelper? = null
    /**
     * Tag under which the list fragment is placed in the container.
     */
    private val FRAGMENT_TAG = "com.cynovio.holmes.SERVICE_TYPE_FRAGMENT"
    protected lateinit var presenter: ServiceTypeContract.Presenter

    companion object {
        fun getDefaultIntent(context: Context): Intent {
            return Intent(context, ServiceTypeActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate and before setupActionBar, which dereferences iconHelper
        // with `!!` and would throw if it were still null.
        setupIconFonts()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_service_type)

        setupActionBar()

        val fragment = ServiceTypeFragment.createFragment()
        val transaction = supportFragmentManager.beginTransaction()
        // Replace runs on every onCreate, including recreation with saved state, so any restored
        // fragment is swapped for a fresh one. commit() schedules the transaction rather than
        // running it at once.
        transaction.replace(R.id.fragment_container, fragment, FRAGMENT_TAG)
        transaction.commit()

        presenter = ServiceTypePresenter(
                fragment,
                this,
                InjectionCore.provideAllServiceTypeUseCase(),
                InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideSessionValuesDataSource(),
                InjectionCore.provideTaskDetailSessionDataSource())
    }

    private fun setupActionBar() {
        val taskListToolbar = findViewById<Toolbar>(R.id.toolbar_service_type_list)
        setSupportActionBar(taskListToolbar)

        val actionBar = supportActionBar

        if (actionBar != null) {
            // Set up the action bar with the up button shown as a clear icon
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(iconHelper!!.getDrawableIcon("clear", R.color.app_icons,
                    R.dimen.icon_size_small_dp))
        }

        // The translucent status flag is cleared from API 19. Setting the status bar colour needs
        // API 21, where the window must also draw the system bar background.
        if (Build.VERSION.SDK_INT >= 19) {
            // clear FLAG_TRANSLUCENT_STATUS
            window
                    .clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            if (Build.VERSION.SDK_INT >= 21) {
                // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(this, R.color.primary_dark)
            }
        }
    }

    private fun setupIconFonts() {
        iconHelper = AndroidIconicsIconHelper(this, layoutInflater, delegate)
        iconHelper!!.enableIconFont()
    }

    override fun showPreviousScreen() {
        // Calls the superclass back handling directly and does not route through this activity.
        super.onBackPressed()
    }

    override fun showTaskDetailScreen(mobileTaskId: Int, serviceType: ServiceTypeViewModel) {
        // Passes the type's id, group colour and group name along with the task id. finish() drops
        // this screen, so going back from task detail does not return here.
        TaskDetailActivity.startActivityFrom(this, mobileTaskId, serviceType.id, serviceType.groupColor, serviceType.groupName)
        finish()
    }
}
