/*
 * Keeps the settings state and runs the config update check for the settings screen, driving a
 * SettingsContract.View. It registers itself on the view when built, so the view must exist first.
 * start() pushes the stored sort choices and last-modified date to the view, then checks for
 * updates unless one is already flagged. The update check runs through UseCaseHandler, and its
 * callback sets the progress, button and up-to-date label states.
 */
package com.cynovio.holmes.presentation.settings

import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.domain.usecase.config.CheckConfigUpdateUseCase
import com.cynovio.holmes.model.ConfigBundle
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType

class SettingsPresenter(
  private val view: SettingsContract.View,
  private val navigator: SettingsContract.Navigator,
  private val settingsDataSource: SettingsDataSource,
  val useCaseHandler: UseCaseHandler,
  private val checkConfigUpdateUseCase: CheckConfigUpdateUseCase
) : SettingsContract.Presenter {

  init {
    // Assigning itself here lets the view forward clicks without any separate wiring step.
    view.presenter = this
  }

  override fun sortFieldSelected(sortField: TaskListSortField) {
    // The locally-modified flag is set only on a real change, so reporting the stored value again
    // leaves the flag untouched.
    if (settingsDataSource.taskListSortField != sortField) {
      settingsDataSource.taskListSortField = sortField
      settingsDataSource.isTaskListSortFieldLocallyModified = true
    }
  }

  override fun sortTypeSelected(sortType: TaskListSortType) {
    if (settingsDataSource.taskListSortType != sortType) {
      settingsDataSource.taskListSortType = sortType
      settingsDataSource.isTaskListSortTypeLocallyModified = true
    }
  }

  override fun updateConfig() {
    navigator.showConfigDownload()
  }

  override fun checkForUpdates() {
    view.setButtonCheckingInProgressLabel()
    view.showProgress(true)
    checkConfigUpdates()
  }

  override fun start() {
    // Stored enum values map to spinner rows by subtracting one: a value of 1 selects row 0.
    view.setSelectedSortField(settingsDataSource.taskListSortField.value - 1)
    view.setSelectedSortType(settingsDataSource.taskListSortType.value - 1)
    if (settingsDataSource.lastConfigModifiedDateUi != null) {
      view.setConfigBundleLastModifiedDate(settingsDataSource.lastConfigModifiedDateUi!!)
    }

    // If an update is already known, the check is skipped and the "update now" button is shown
    // directly.
    if (settingsDataSource.isUpdateAvailable) {
      view.showCheckForUpdatesButton(false)
      view.showUpdateNowButton(true)
    } else {
      checkConfigUpdates()
    }
  }

  private fun checkConfigUpdates() {
    useCaseHandler.execute(
      checkConfigUpdateUseCase,
      object : UseCaseCallback<UseCaseResponse<ConfigBundle>> {

        override fun onSuccess(response: UseCaseResponse<ConfigBundle>?) {
          view.showProgress(false)
          val configBundle = response?.responseValue
          // A non-null bundle in the response means an update is available. A null bundle, or a
          // null response, is treated as up to date.
          if (configBundle != null) {
            view.showCheckForUpdatesButton(false)
            view.showUpdateNowButton(true)
          } else {
            // No update available
            view.showUpdateNowButton(false)
            view.showCheckForUpdatesButton(false)
            view.showUpToDateLabel(true)
          }
        }

        override fun onFailure(error: Exception) {
          view.showProgress(false)
          // On failure the check button is shown again so the user can retry.
          view.showUpdateNowButton(false)
          view.showCheckForUpdatesButton(true)
        }
      })
  }

  override fun stop() {
    // Do nothing.
  }

  companion object {
    private val TAG = SettingsPresenter::class.java.simpleName
  }
}
