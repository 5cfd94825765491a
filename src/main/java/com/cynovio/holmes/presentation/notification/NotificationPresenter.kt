/*
 * Loads all notifications through the use-case handler, sorts them and hands a copy to the
 * fragment, and decides what a tapped notification does. Building the presenter registers it with
 * the fragment, and start() triggers the load. A tap acts only on a clickable TaskError
 * notification with a non-blank screen id: the id is stored in session preferences, then the
 * navigator opens the task detail screen.
 */
package com.cynovio.holmes.presentation.notification

import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.NotificationType
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.presentation.NotificationComparator

import java.util.Collections

class NotificationPresenter(internal var fragmentView: NotificationFragment,
                            internal var useCaseHandler: UseCaseHandler,
                            internal var getAllNotificationUseCase: UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Notification>>>,
                            internal var navigator: NotificationContract.Navigator) : NotificationContract.Presenter {

  /**
   * Session singleton; only taskScreenId is written here.
   */
  private val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance()

  /**
   * Called by the list section after a header toggle so the fragment redraws.
   */
  override fun updateStaleUI() {
    fragmentView.updateStaleUI()
  }

  init {
    this.fragmentView.setPresenter(this)
  }

  override fun start() {
    loadNotifications()
  }

  override fun stop() {
  }

  override fun loadNotifications() {

    useCaseHandler.execute(getAllNotificationUseCase, object : UseCaseCallback<UseCaseResponse<List<Notification>>> {
      override fun onSuccess(response: UseCaseResponse<List<Notification>>?) {
        // The !! throws if the use case reports success with a null response.
        val notificationList = response!!.responseValue
        if (notificationList.isNotEmpty()) {
          // Sorted in place with NotificationComparator; an empty list is passed on unsorted.
          Collections.sort(notificationList, NotificationComparator())
        }
        // The view gets its own mutable copy.
        fragmentView.updateView(notificationList.toMutableList())

      }

      // Failures are ignored, so the view keeps whatever it last showed.
      override fun onFailure(error: Exception) {
      }
    })
  }

  override fun addOnClickAction(notification: Notification) {

    // Do nothing if the notification has no action assigned
    if (!notification.isClickable!!) {
      // isClickable!! throws when the flag is null, before this return is reached.
      return
    }

    // When tasks error show task detail screen
    if(NotificationType.TaskError.intValue == notification.type?.intValue){
      // A null or blank id, such as " ", means no navigation.
      if((notification.screenId != null) && (!notification.screenId!!.isBlank())){
        // Set first, so the screen id is already stored when showTaskDetailScreen runs.
        sessionPreferences.taskScreenId = notification.screenId
        navigator.showTaskDetailScreen(notification)
      }
    }
  }

  companion object {
    private val TAG = "NotificationPresenter"
  }
}
