package com.cynovio.holmes.domain.usecase.version

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.presentation.splash.model.VersionModel

class CheckVersionUseCase(private val webService: WebService,
    private val sessionValuesDataSource: SessionValuesDataSource) :
    UseCase<UseCaseRequest<String>, UseCaseResponse<Void>>(), LoadDataCallback<VersionModel> {
  private val TAG = CheckVersionUseCase::class.java.simpleName
  lateinit var mobileVersion: VersionModel

  /**
   * Api call, Verify that the mobile version is compatible with the current version on the web
   * */
  override fun executeUseCase(requestValues: UseCaseRequest<String>) {
    try {
      // Parse first: onSuccess compares against mobileVersion, and the early return keeps the web
      // call from running with it unset.
      mobileVersion = VersionModel.convertToVersionModel(requestValues.requestValue)
    } catch (e: Exception) {
      useCaseCallback?.onFailure(VersionCheckException())
      Logger.w(TAG, "Error converting APK version model")
      return
    }
    webService.checkVersionUpdate(this)
  }

  /**
   * Use case succesful, the version on Web is the same as the the version of the Mobile app we continue with the operation
   * */
  override fun onSuccess(data: VersionModel?) {
      // Only the major number must match. A null response counts as a mismatch.
      if (data != null && mobileVersion.major == data.major) {

        // Compat flags are stored only when the versions match, before the checked flag is set.
        sessionValuesDataSource.appCompatFlags = data.appCompatFlags

        sessionValuesDataSource.isWebVersionChecked = true
        useCaseCallback?.onSuccess(null)
      } else {
        Logger.e(TAG, "Current Web version : $data, mobile version: $mobileVersion")
        useCaseCallback?.onFailure(VersionCheckException())
      }
  }

  /**
   * Version request failed; marks the web version as unchecked and forwards the error
   * */
  override fun onFailure(e: Exception) {
    // Clears the checked flag so a failed request is never read as a passed check.
    sessionValuesDataSource.isWebVersionChecked = false
    useCaseCallback?.onFailure(e)
  }
}
