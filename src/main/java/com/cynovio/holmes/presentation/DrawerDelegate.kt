/*
 * Builds the navigation drawer for an activity and then fills it from three use cases run through
 * the shared UseCaseHandler: web views (only when the session enables them), task screens and
 * unread messages. The toggle returned by DrawerUtil is kept in one field that the success
 * callbacks read to resync the drawer icon. Each callback that adds entries then calls
 * DrawerUtil.checkSelectedMenu with the same menuId. Failures are only logged, so the drawer keeps
 * whatever entries were already added.
 */
package com.cynovio.holmes.presentation

import android.support.annotation.IdRes
import android.support.annotation.LayoutRes
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.domain.usecase.GetAllWebViewUseCase
import com.cynovio.holmes.domain.usecase.message.GetAllUnreadMessagesUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllTaskScreenUseCase
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.util.DrawerUtil

class DrawerDelegate(
        private val useCaseHandler: UseCaseHandler,
        private val getAllTaskScreenUseCase: GetAllTaskScreenUseCase,
        private val getAllUnreadMessagesUseCase: GetAllUnreadMessagesUseCase,
        private val getAllWebViewUseCase: GetAllWebViewUseCase,
        private val sessionPreferences: SessionValuesDataSource) {

    /**
     * Stays null until initializeDrawer assigns it; the callbacks use a safe call, so a null
     * toggle makes their syncState step a no-op.
     */
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Call this once the activity can host the drawer; the toggle is assigned before any use case
     * is started, so every callback below can already see it.
     */
    fun initializeDrawer(activity: AppCompatActivity, @IdRes toolbarId: Int,
                         @LayoutRes layoutActivityId: Int, @IdRes menuId: Int) {
        actionBarDrawerToggle = DrawerUtil.initializeDrawer(activity, toolbarId, layoutActivityId, menuId)

        // When web views are disabled in the session, their use case is never executed and no web
        // view entries appear.
        if (sessionPreferences.isWebViewEnabled) {
            useCaseHandler.execute(getAllWebViewUseCase, object : UseCaseCallback<UseCaseResponse<List<WebView>?>?> {
                override fun onSuccess(response: UseCaseResponse<List<WebView>?>?) {
                    // Syncs on any success, even when the value is null or empty; a failure leaves
                    // the toggle unsynced.
                    actionBarDrawerToggle?.syncState()
                    val webViews = response?.responseValue
                    // A null or empty list skips both adding entries and the selection check.
                    if (webViews != null && webViews.isNotEmpty()) {
                        DrawerUtil.addWebViews(activity, webViews)
                        DrawerUtil.checkSelectedMenu(activity, menuId)
                    }
                }

                override fun onFailure(error: Exception) {
                    Logger.e(TAG, "Unable to retrieved web views.")
                }
            })
        }

        // Task screens are requested whatever the web view setting is.
        addTaskScreens(activity, menuId)

        // show messaging menu
        DrawerUtil.showMessaging(activity, sessionPreferences.isMessagingEnabled)

        // get unread messages
        useCaseHandler.execute(getAllUnreadMessagesUseCase, object : UseCaseCallback<UseCaseResponse<List<Message>?>?> {
            override fun onSuccess(response: UseCaseResponse<List<Message>?>?) {
                val unreadMessageList = response?.responseValue

                // Unlike web views, an empty list still reaches the badge: zero unread messages
                // calls addUnreadMessageBadge with 0. Only a null value skips it.
                unreadMessageList?.let {
                    DrawerUtil.addUnreadMessageBadge(activity, unreadMessageList.size)
                    DrawerUtil.checkSelectedMenu(activity, menuId)
                }
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, error.message ?: "Unable to get unread messages.", error)
            }
        })

    }

    /**
     * Shares the same success pattern as the web view callback: resync the toggle, then add the
     * entries and re-check menuId only when the value is non-null.
     */
    private fun addTaskScreens(activity: AppCompatActivity, menuId: Int) {
        useCaseHandler.execute(getAllTaskScreenUseCase, object : UseCaseCallback<UseCaseResponse<List<TaskScreen>?>?> {
            override fun onSuccess(response: UseCaseResponse<List<TaskScreen>?>?) {
                actionBarDrawerToggle?.syncState()
                response?.responseValue?.let {
                    DrawerUtil.addTaskScreens(activity, it)
                    DrawerUtil.checkSelectedMenu(activity, menuId)
                }
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, error.message ?: "Unable to get the task screen.", error)
            }
        })

    }

    companion object {
        private val TAG = "DrawerDelegate"
    }
}
