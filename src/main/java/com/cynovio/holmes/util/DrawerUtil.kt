package com.cynovio.holmes.util

import android.app.Activity
import android.support.annotation.IdRes
import android.support.annotation.LayoutRes
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.presentation.DrawerListener
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.webview.WebViewActivity

/**
 * Builds the navigation drawer of the drawer screens. Their layout (already set as content view)
 * holds a DrawerLayout (R.id.drawer_layout) with the screen's toolbar and a NavigationView
 * (R.id.nav_view) whose menu has the fixed nav_* items; task screens and web views are added to
 * that menu as they load, under their own ids.
 */
object DrawerUtil {

    /** Task screens come first in the menu, web views after the fixed items. */
    private const val ORDER_TASK_SCREENS = 0
    private const val ORDER_WEB_VIEWS = 1000

    fun findDrawerLayout(activity: Activity): DrawerLayout = activity.findViewById(R.id.drawer_layout)

    private fun findNavigationView(activity: Activity): NavigationView = activity.findViewById(R.id.nav_view)

    /**
     * Makes the toolbar the action bar with a drawer toggle, routes drawer item clicks to a
     * [DrawerListener] and marks menuId as the current screen.
     *
     * @param layoutActivityId the screen's layout, already set as its content view.
     */
    fun initializeDrawer(activity: AppCompatActivity, @IdRes toolbarId: Int,
                         @Suppress("UNUSED_PARAMETER") @LayoutRes layoutActivityId: Int,
                         @IdRes menuId: Int): ActionBarDrawerToggle {
        val toolbar = activity.findViewById<Toolbar>(toolbarId)
        activity.setSupportActionBar(toolbar)

        val drawerLayout = findDrawerLayout(activity)
        val toggle = ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        val navigationView = findNavigationView(activity)
        navigationView.setNavigationItemSelectedListener(DrawerListener(activity, menuId))
        checkSelectedMenu(activity, menuId)
        return toggle
    }

    /**
     * Adds one item per task screen (id = the screen's id), each opening the task list of that
     * screen. Items already there are replaced.
     */
    fun addTaskScreens(activity: Activity, taskScreens: List<TaskScreen>) {
        val menu = findNavigationView(activity).menu
        for (taskScreen in taskScreens) {
            val itemId = taskScreen.id.toIntOrNull() ?: continue
            menu.removeItem(itemId)
            menu.add(Menu.NONE, itemId, ORDER_TASK_SCREENS + taskScreen.sequence, taskScreen.title)
                    .setCheckable(true)
                    .intent = TaskListActivity.getIntent(activity, taskScreen)
        }
    }

    /**
     * Adds one item per tenant web page (id = the page's id), each opening it in the web view
     * screen. Items already there are replaced.
     */
    fun addWebViews(activity: Activity, webViews: List<WebView>) {
        val menu = findNavigationView(activity).menu
        webViews.forEachIndexed { index, webView ->
            menu.removeItem(webView.id)
            menu.add(Menu.NONE, webView.id, ORDER_WEB_VIEWS + index, webView.name)
                    .setCheckable(true)
                    .intent = WebViewActivity.getDefaultIntent(activity, webView)
        }
    }

    fun showMessaging(activity: Activity, show: Boolean) {
        findNavigationView(activity).menu.findItem(R.id.nav_messaging)?.isVisible = show
    }

    /**
     * Shows the number of unread messages next to the messaging item; nothing when it is 0.
     */
    fun addUnreadMessageBadge(activity: Activity, count: Int) {
        val item = findNavigationView(activity).menu.findItem(R.id.nav_messaging) ?: return
        val badge = item.actionView as? TextView ?: TextView(activity).also {
            it.gravity = Gravity.CENTER_VERTICAL
            item.actionView = it
        }
        badge.text = if (count > 0) count.toString() else ""
    }

    /**
     * Marks menuId as the current screen; an id not in the menu leaves the selection as it is.
     */
    fun checkSelectedMenu(activity: Activity, @IdRes menuId: Int) {
        val navigationView = findNavigationView(activity)
        if (navigationView.menu.findItem(menuId) != null) {
            navigationView.setCheckedItem(menuId)
        }
    }
}
