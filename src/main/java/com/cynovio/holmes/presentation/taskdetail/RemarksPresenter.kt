/*
 * Drives a task's remarks panel. It loads the existing remarks into the view, holds at most one
 * pending photo, and sends a typed message with that photo through the add-remarks use case.
 * Callers must set task, and taskScreen for editability, before start or addRemark; both return
 * with only a log line while task is null. capturePhoto checks permissions before opening the
 * camera. onPhotoCaptured then resizes the image, builds the attachment with agent, tenant and a
 * recent location, and shows a preview. The taskAttachment field is the shared state: it is set by
 * onPhotoCaptured, read by remarksMessageTextChanged and addRemark, and reset by
 * deletePhotoPreview and clearRemark.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.remarks.AddRemarksUseCase
import com.cynovio.holmes.location.utils.LocationConverter
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.service.PhotoService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FileUtil
import java.io.File
import java.io.IOException

class RemarksPresenter(private val sessionPreferences: SessionValuesDataSource,
                                    private val permissionProvider: PermissionProvider,
                                    private val settingsDataSource: SettingsDataSource,
                                    private val remoteConfigDataSource: RemoteConfigDataSource,
                                    private val photoService: PhotoService,
                                    private val context: Context,
                                    private val view: RemarksContract.View,
                                    private val permission: RemarksContract.Permission,
                                    private val navigator: RemarksContract.Navigator,
                                    private val taskDetailSession: TaskDetailSessionDataSource,
                                    private val useCaseHandler: UseCaseHandler,
                                    private val addRemarksUseCase: UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>>,
                                    private val getAllRemarksUseCase: UseCase<UseCaseRequest<Int>, UseCaseResponse<List<Remark>>>) : RemarksContract.Presenter {

	/**
	 * The photo waiting to go out with the next remark, or null when none is pending; each
	 * onPhotoCaptured call replaces it, so a remark carries at most one photo.
	 */
	private var taskAttachment: TaskAttachment? = null
	/**
	 * Its mobileTaskId selects which remarks are loaded, and it is recorded as the last dirty task
	 * after a successful add.
	 */
	var task: Task? = null
	/**
	 * Only read by isTaskEditable; while it is null the input panel is hidden.
	 */
	var taskScreen: TaskScreen? = null

	/**
	 * Registers with the view at construction, so the view can call back before start runs.
	 */
	init {
		this.view.presenter = this
	}

	override fun start() {
		if (this.task == null) {
			Logger.w(TAG, "Task not yet loaded.")
			return
		}

		this.view.showRemarkInputPanel(isTaskEditable(task, taskScreen))

		// Loads remarks asynchronously through the handler. A null response or value leaves the
		// view untouched, and failures are only logged. On success the list is shown and the add
		// button starts disabled.
		this.useCaseHandler.execute(getAllRemarksUseCase, UseCaseRequest(this.task!!.mobileTaskId),
				object : UseCaseCallback<UseCaseResponse<List<Remark>>> {
					override fun onSuccess(response: UseCaseResponse<List<Remark>>?) {
						val remarks = response?.responseValue
						if (remarks != null) {
							this@RemarksPresenter.view.setRemarks(remarks)
							this@RemarksPresenter.view.enableAddRemarkButton(false)
						}
					}

					override fun onFailure(error: Exception) {
						Logger.e(TAG, "Error while loading remarks.", error)
					}
				})
	}

	override fun stop() {
		// Nothing to do here
	}

	override fun addRemark(message: String) {
		if (this.task == null) {
			Logger.e(TAG, "Task not yet loaded.")
			return
		}

		// Kept in a local so the callback can tell later whether this exact attachment is still
		// the pending one.
		val attachment = this.taskAttachment
		val request = AddRemarksUseCase.Request(message, attachment, this.task!!)

		this.useCaseHandler.execute(addRemarksUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<Remark>> {
			override fun onSuccess(response: UseCaseResponse<Remark>?) {
				val remark = response?.responseValue
				if (remark != null) {
					this@RemarksPresenter.view.addRemark(remark)
					// Identity comparison decides whether to clear. Example: photo A is sent, then
					// photo B is captured before success arrives; taskAttachment is now B, so B
					// and its preview survive.
					if (this@RemarksPresenter.taskAttachment === attachment) {
						this@RemarksPresenter.clearRemark()
					}
					// Flags this task as changed in the task-detail session, falling back to 0 if
					// task became null meanwhile.
					this@RemarksPresenter.taskDetailSession.lastDirtyTaskId = this@RemarksPresenter.task?.mobileTaskId ?: 0
				}
			}

			override fun onFailure(error: Exception) {
				Logger.e(TAG, "Error while adding remarks.", error)
			}

		})
	}

	override fun deletePhotoPreview() {
		// Does nothing unless a photo is pending. Only the photo goes; the typed message stays.
		if (this.taskAttachment != null) {
			this.taskAttachment = null
			this.view.showRemarksPhoto(false)
			this.view.showPhotoDeleteButton(false)
		}
	}

	/**
	 * Gathers every missing permission before choosing a path. With none missing the camera opens
	 * directly. If CAMERA is missing, the camera request is used and may also carry storage.
	 * Otherwise only storage was missing. Example: gallery saving on and neither granted gives
	 * [WRITE_EXTERNAL_STORAGE, CAMERA], both sent to requestRemarkPictureCamera.
	 */
	override fun capturePhoto() {
		var hasCapturePermission = true

		val permissionList = ArrayList<String>()
		// Storage permission is only required when photos are also saved to the gallery.
		if (settingsDataSource.isSavePhotoToGallery && !permissionProvider.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			hasCapturePermission = false
		}

		if (!permissionProvider.hasPermission(android.Manifest.permission.CAMERA)) {
			permissionList.add(android.Manifest.permission.CAMERA)
			hasCapturePermission = false
		}

		val permissions = permissionList.toTypedArray()

		if (hasCapturePermission) {
			this.navigator.captureRemarkPhoto()
		} else if (permissionList.contains(android.Manifest.permission.CAMERA)) {
			this.permission.requestRemarkPictureCamera(*permissions)
		} else {
			this.permission.requestRemarkPictureWriteExternal(*permissions)
		}
	}

	override fun onPhotoCaptured(newImageFileUri: Uri) {
		// Camera URI grants are revoked first. EXIF is then read from the original file before
		// resizing; an unreadable file leaves exif null and is only logged.
		this.permission.revokeUriPermissionsForCamera()
		this.view.showPhotoDeleteButton(true)

		var exif: ExifInterface? = null
		try {
			exif = ExifInterface(newImageFileUri.path)
		} catch (e: IOException) {
			Logger.e(TAG, e.messageOrClassname(), e)
		}

		// The resized file is the one that gets attached, copied to the gallery and previewed.
		val destFile = FileUtil.resizeImage(File(newImageFileUri.path), this.context, true)
		val exifHelper = LocationConverter()

		val photoUri = Uri.fromFile(destFile)
		val mimeType = FileUtil.getMimeTypeFrom(photoUri)!!

		if (destFile != null && SettingsLocalDataSource.getInstance().isSavePhotoToGallery) {
			FileUtil.copyMediaToPublicFolder(destFile, mimeType, context)
		}

		val fileName = this.photoService.getImageFileName(photoUri)
		// mobileFileName is the resized file's URI and fileSize its length on disk; agentId and
		// tenantId must already be present in the session.
		this.taskAttachment = TaskAttachment.Builder()
				.capturedDateTime(DateTimeUtil.getDateAndConvertToWebformatToDate())
				.fileName(fileName)
				.mobileFileName(photoUri.toString())
				.fileSize(File(photoUri.path).length())
				.mimeType(mimeType)
				.authorId(this.sessionPreferences.agentId!!)
				.tenantId(this.sessionPreferences.tenantId!!)
				.build()

		// Only a location no older than the remotely configured max age counts; otherwise the
		// attachment gets no capturedLocation.
		val recentLocation: Location? = this.sessionPreferences.getCurrentLocation(this.remoteConfigDataSource.locationMaxAgeInMillis)

		if (recentLocation != null) {
			this.taskAttachment!!.capturedLocation = Address(recentLocation.latitude, recentLocation.longitude)
		}

		exifHelper.photoExifGenerator(recentLocation, photoUri.encodedPath, exif)

		val bitmap: Bitmap? = FileUtil.getScaledBitmap(destFile!!, -1, true)
		if (bitmap != null) {
			this.view.showImagePreview(bitmap)
		}
		// Enabling the button with an empty message matches remarksMessageTextChanged, where a
		// pending photo alone is enough.
		this.view.showRemarksPhoto(true)
		this.view.enableAddRemarkButton(true)

		val currentLocation = if (recentLocation == null) ""
		else ", Latitude = " + recentLocation.getLatitude() + ", Longitude = " + recentLocation.getLongitude()
		Logger.d(TAG, "New photo taken. Value = $photoUri $currentLocation")
	}

	override fun remarksMessageTextChanged(message: String) {
		// Example: empty text with a pending photo still enables the button; only empty text with
		// no photo disables it.
		if (message.length > 0 || this.taskAttachment != null) {
			this.view.enableAddRemarkButton(true)
		} else {
			this.view.enableAddRemarkButton(false)
		}
	}

	/**
	 * Hides the keyboard before leaving so it does not stay open over the previous screen.
	 */
	override fun onHomeClicked() {
		this.view.hideSoftKeyboard()
		this.navigator.showPreviousScreen()
	}

	/**
	 * Called from addRemark's success path only when the sent photo is still the pending one.
	 */
	private fun clearRemark() {
		this.taskAttachment = null
		this.view.clearRemarkPreview()
	}

	// Editable only for unarchived tasks whose status is among the screen's editable statuses
	fun isTaskEditable(task: Task?, taskScreen: TaskScreen?): Boolean {
		return if (taskScreen != null && task?.archiveDate == null) {
			// Example: isAllowedToEditForm true and the task's status listed in formEdited gives
			// true; a set archiveDate or a null taskScreen gives false whatever the status.
			taskScreen.isAllowedToEditForm && taskScreen.formEdited!!.asList().contains(task?.taskStatus)
		} else false
	}

	companion object {
		private val TAG = "RemarksPresenter"
	}
}
