/*
 * Hosts the task detail screen and acts as the navigator and permission handler for the task
 * detail, attachment, form detail and remarks presenters. onCreate builds the icon helper, the
 * permission provider and the camera wrapper, then the task detail presenter (which supplies the
 * attachment presenter) and then the remarks presenter, which is linked back into it. Presenters
 * call back into this activity to switch fragments, launch camera, video, file-browser and viewer
 * intents, and request permissions. Results come back through onActivityResult, which routes them
 * by request code, and through EasyPermissions callbacks. A download-complete receiver is
 * registered only between onStart and onStop.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.CamcorderProfile
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.camera.CameraWrapper
import com.cynovio.holmes.commons.camera.DefaultCameraAppWrapper
import com.cynovio.holmes.commons.camera.VideoPlaybackHelper
import com.cynovio.holmes.commons.extensions.android.downloadManager
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.cynovio.holmes.commons.util.DefaultManifestMetaDataGetter
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.data.source.local.TaskDetailSessionLocalDataSource
import com.cynovio.holmes.data.source.local.TaskVideoTranscodeSessionLocalDataSource
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCase
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.FileDownloadManager
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.formdetail.FormDetailsActivity
import com.cynovio.holmes.presentation.image.ImageViewerActivity
import com.cynovio.holmes.presentation.notification.NotificationActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskActionUpdateDetailService
import com.cynovio.holmes.service.TaskScreenService
import com.cynovio.holmes.service.TaskSearchService
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.service.intent.TaskUpdateService
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.util.AndroidIconicsIconHelper
import com.cynovio.holmes.util.ColorUtil
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.validator.TaskValidator
import java.io.File
import java.util.ArrayList
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class TaskDetailActivity : AppCompatActivity(), TaskDetailContract.Navigator,
        TaskAttachmentContract.Navigator, FormDetailContract.Navigator,
        TaskDetailContract.Permission, TaskAttachmentContract.Permission,
        FormDetailContract.Permission, RemarksContract.Navigator, RemarksContract.Permission,
        EasyPermissions.PermissionCallbacks {
    /**
     * Set in setupIconFonts, which runs before the rest of onCreate; setupActionBar and
     * initializeTaskDetailPresentation dereference it with !!, so that order must be kept.
     */
    private var iconHelper: IconHelper? = null
    private lateinit var cameraWrapper: CameraWrapper
    /**
     * Captured in onCreate and restored at the start of onActivityResult, so orientation goes back
     * to its first value after any camera or file-picker round trip.
     */
    private var defaultOrientation: Int = 0
    private lateinit var taskDetailFragment: TaskDetailFragment
    private lateinit var remarksFragment: RemarksFragment
    /**
     * Built in onCreate, but showFormDetail creates and adds a fresh fragment of its own rather
     * than using this one.
     */
    private var formDetailFragment: FormDetailFragment? = null
    private lateinit var taskDetailPresenter: TaskDetailContract.Presenter
    /**
     * Not built here; it is taken from taskDetailPresenter right after that presenter is
     * constructed.
     */
    private lateinit var taskAttachmentPresenter: TaskAttachmentContract.Presenter
    private lateinit var remarksPresenter: RemarksContract.Presenter

    private lateinit var app: LocationAwareApplication
    /**
     * These nullable service fields are filled lazily by the matching get...() methods below, so
     * each is created at most once per activity instance.
     */
    private var taskService: TaskService? = null
    private var taskScreenService: TaskScreenService? = null

    private var taskSearchService: TaskSearchService? = null
    private var taskActionUpdateDetailService: TaskActionUpdateDetailService? = null

    private var serviceTypeService: ServiceTypeService? = null
    /**
     * Must be assigned in onCreate before any presenter is built, because both presenters receive
     * it in their constructors.
     */
    internal lateinit var permissionProvider: PermissionProvider
    /**
     * -1 means no colour came with the intent. onCreate replaces it with primary_dark, and
     * setupActionBar only tints when it is not -1.
     */
    private var serviceGroupColor = -1
    /**
     * Non-null only when the activity was started through the startActivityFrom overload that
     * takes a serviceTypeId; showTaskDetail forwards it to the presenter.
     */
    private var serviceTypeId: String?=null

    /**
     * Copies a finished video attachment download to internal storage and hands its location to the presenter.
     */
    private val downloadCompletedBroadcastReceiver = object : BroadcastReceiver() {
        // Runs only for downloads flagged in the session as video attachments. It looks up the
        // finished download by id and, on success, expects the file under external storage named
        // temp_ plus the download title. It copies the file to internal storage and reports the
        // result to the presenter.
        override fun onReceive(context: Context?, intent: Intent?) {
            // Downloads that are not video attachments are ignored completely, and the cursor is
            // never queried.
            if (TaskDetailSessionLocalDataSource.getInstance(applicationContext).isLastDownloadedAttachmentVideo) {
                val bundle = intent!!.extras
                val query = DownloadManager.Query()
                // Restricts the query to the single download this broadcast is about, using the id
                // carried in EXTRA_DOWNLOAD_ID.
                query.setFilterById(bundle!!.getLong(DownloadManager.EXTRA_DOWNLOAD_ID))
                val c = downloadManager.query(query)
                // If no row matches the id, nothing is reported to the presenter.
                if (c.moveToFirst()) {
                    val columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        val columnTitle = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE))
                        // Example: a download titled clip.mp4 is looked for at <external
                        // storage>/cormant/attachments/temp_clip.mp4.
                        val fileExternalPath = "${Environment.getExternalStorageDirectory().path}/cormant/attachments/temp_$columnTitle"
                        var internalLocation = ""

                        val videoFile = File(fileExternalPath)
                        if (videoFile.exists()) {
                            internalLocation = FileUtil.copytoInternalStorage(videoFile, context!!)
                        }
                        // The presenter is notified even when the file was not found;
                        // internalLocation then keeps its initial value.
                        taskDetailPresenter.onVideoAttachmentDownload(internalLocation)
                    }
                }
                // Closes the cursor whether or not a matching row was found.
                c.close()
            }
        }
    }

    /**
     * Order matters: iconHelper and permissionProvider must exist before the presenters are built.
     * The task detail presenter must be initialised before the remarks presenter, because
     * initializeRemarksPresentation writes into taskDetailPresenter, which is lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setupIconFonts()
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_task_detail)
        defaultOrientation = requestedOrientation
        permissionProvider = EasyPermissionProvider(this@TaskDetailActivity)
        app = application as LocationAwareApplication
        cameraWrapper = DefaultCameraAppWrapper(this@TaskDetailActivity)
        serviceTypeId = intent.getStringExtra(EXTRA_SERVICE_TYPE_ID)
        // Because -1 doubles as "no colour", a passed colour whose Int value is -1 (opaque white,
        // 0xFFFFFFFF) is also replaced by primary_dark below.
        serviceGroupColor = intent.getIntExtra(EXTRA_SERVICEGROUP_COLOR,-1);

        if (serviceGroupColor==-1){
            serviceGroupColor = ContextCompat.getColor(this, R.color.primary_dark)
        }

        // Runs after the colour fallback so the toolbar and status bar get the resolved colour.
        setupActionBar()
        initializeTaskDetailPresentation()
        initializeFormDetailPresentation()
        initializeRemarksPresentation()
    }

    /**
     * The receiver is registered on every start and unregistered in onStop, so downloads that
     * finish while the activity is stopped are not handled here. Presenters are attached to the
     * fragments before the task detail presenter starts.
     */
    override fun onStart() {
        super.onStart()
        val intentFilterDownloadComplete = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        registerReceiver(downloadCompletedBroadcastReceiver, intentFilterDownloadComplete)
        taskDetailFragment.presenter = taskDetailPresenter
        remarksFragment.presenter = remarksPresenter
        taskDetailPresenter.onStart()
    }

    /**
     * Mirrors onStart: it unregisters the receiver registered there and stops the presenter.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(downloadCompletedBroadcastReceiver)
        taskDetailPresenter.stop()
    }

    /**
     * Back is handed to the presenter instead of the default behaviour. The presenter then ends
     * the screen through showHomeScreen or showPreviousScreen.
     */
    override fun onBackPressed() {
        taskDetailPresenter.onHomeClicked()
    }

    /**
     * Camera results are read from cameraWrapper rather than from dataIntent, so they are checked
     * before the null-data test. The attachment photo needs RESULT_OK, but the remark photo
     * accepts any result except RESULT_CANCELED. The remark branch does not return, so with null
     * data it also reaches the error log. File and video results need a data URI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, dataIntent)
        super.setRequestedOrientation(defaultOrientation)

        if (requestCode == ACTIVITY_ATTACH_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = cameraWrapper.getCameraResult()
                taskAttachmentPresenter.onPhotoCaptured(uri)
                return
            }
        }
        if (requestCode == ACTIVITY_REMARK_CAPTURE_IMAGE) {

            // Camera URI permissions are revoked before the result is read and passed to the
            // remarks presenter.
            if (resultCode != Activity.RESULT_CANCELED) {
                cameraWrapper.revokeUriPermissions()
                val uri = cameraWrapper.getCameraResult()
                remarksPresenter.onPhotoCaptured(uri)
            }
        }

        // Browsed documents and recorded videos arrive only as the intent's data URI, so both need
        // a non-null dataIntent and data.
        if (dataIntent != null && dataIntent.data != null) {
            if (requestCode == ACTIVITY_ATTACH_BROWSE_FILE) {
                if (resultCode == Activity.RESULT_OK) {
                    val currentUri = dataIntent.data
                    taskAttachmentPresenter.onDocumentSelected(currentUri)
                    return
                }
            }
            if (requestCode == ACTIVITY_ATTACH_RECORD_VIDEO) {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = dataIntent.data
                    taskAttachmentPresenter.onVideoRecorded(uri)
                    return
                }
            }
        } else {
            Logger.e(TAG, "dataIntent.data is null")
        }
    }

    /**
     * Forwards the raw result to the permission provider, which dispatches to the EasyPermissions
     * callbacks and annotated methods below.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        permissionProvider.onRequestPermissionsResult(requestCode, permissions as Array<String>, grantResults)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Logger.i(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.toString())
    }

    /**
     * When a write-external request is denied for a remark photo, attachment photo or attachment
     * video, the matching presenter action is called again. Denials for any other code are only
     * logged.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Logger.w(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.toString())

        when (requestCode) {
            RC_REMARKS_PICTURE_WRITE_EXTERNAL -> remarksPresenter.capturePhoto()
            RC_ATTACH_PICTURE_WRITE_EXTERNAL -> taskAttachmentPresenter.capturePhoto()
            RC_ATTACH_VIDEO_WRITE_EXTERNAL -> taskAttachmentPresenter.recordVideo()
        }
    }

    /**
     * EasyPermissions invokes these annotated methods once every permission for that request code
     * is granted. All four video codes resume through recordVideo, and the presenter decides what
     * happens next.
     */
    @AfterPermissionGranted(RC_ATTACH_VIDEO_CAMERA_AUDIO)
    fun onAttachVideoCameraAudioGranted() {
        taskAttachmentPresenter.recordVideo()
    }

    @AfterPermissionGranted(RC_ATTACH_VIDEO_CAMERA)
    fun onAttachVideoCameraGranted() {
        taskAttachmentPresenter.recordVideo()
    }

    @AfterPermissionGranted(RC_ATTACH_VIDEO_AUDIO)
    fun onAttachVideoAudioGranted() {
        taskAttachmentPresenter.recordVideo()
    }

    @AfterPermissionGranted(RC_ATTACH_VIDEO_WRITE_EXTERNAL)
    fun onAttachVideoWriteExternalGranted() {
        taskAttachmentPresenter.recordVideo()
    }

    /**
     * The location rationale is a format string filled with the app name before it is shown.
     */
    override fun requestLocationAccess(vararg permissions: String) {
        val rationale = this.getString(R.string.rationale_location)
        permissionProvider.requestPermissions(String.format(rationale, getString(R.string.app_name)), RC_COARSE_FINE_LOCATION, *permissions)
    }

    /**
     * Both attachment-picture codes resume through the presenter's capturePhoto.
     */
    @AfterPermissionGranted(RC_ATTACH_PICTURE_WRITE_EXTERNAL)
    fun onAttachPictureWriteExternalGranted() {
        taskAttachmentPresenter.capturePhoto()
    }

    @AfterPermissionGranted(RC_ATTACH_PICTURE_CAMERA)
    fun onAttachPictureCameraGranted() {
        taskAttachmentPresenter.capturePhoto()
    }

    /**
     * The read-external grant for browsing resumes through the presenter's browseFile, which ends
     * up calling this activity's browseFile.
     */
    @AfterPermissionGranted(RC_ATTACH_BROWSE_READ_EXTERNAL)
    fun onAttachBrowseReadGranted() {
        taskAttachmentPresenter.browseFile()
    }

    /**
     * Remark-photo grants go to the remarks presenter, not the attachment presenter, even though
     * the permissions are the same kind.
     */
    @AfterPermissionGranted(RC_REMARKS_PICTURE_WRITE_EXTERNAL)
    fun onRemarksPictureWriteExternalGranted() { remarksPresenter.capturePhoto() }

    @AfterPermissionGranted(RC_REMARKS_PICTURE_CAMERA)
    fun onRemarksPictureCameraGranted() { remarksPresenter.capturePhoto() }

    /**
     * Starts the background update service with the task id, screen and type given by the
     * presenter.
     */
    override fun invokeTaskUpdateIntentService(mobileTaskId: Int, taskScreen: String, taskType: Int) {
        TaskUpdateService.startServiceFrom(this, mobileTaskId, taskScreen, taskType)
    }

    /**
     * Creates a new form detail fragment on each call. It is added as back-enabled, so pressing
     * back returns to the task detail.
     */
    override fun showFormDetail() {
        val fragment = FormDetailFragment.createFragment()
        ActivityUtils.addBackEnabledFragment(supportFragmentManager, R.id.grp_taskDetail_fragmentContainer,
                fragment, FROM_DETAIL_TAG)
    }

    /**
     * Called once from initializeTaskDetailPresentation. The initial service type is set only when
     * the launching intent carried one, and this happens before the fragment is added.
     */
    override fun showTaskDetail() {
        serviceTypeId?.let {
            taskDetailPresenter.setInitialServiceType(serviceTypeId!!)
        }
        ActivityUtils.addFragment(this.supportFragmentManager, R.id.grp_taskDetail_fragmentContainer,
                taskDetailFragment, TASK_DETAIL_TAG)
    }

    /**
     * Reuses the single remarksFragment built in initializeRemarksPresentation and adds it as
     * back-enabled on top of the task detail.
     */
    override fun showRemarksScreen() {
        ActivityUtils.addBackEnabledFragment(this.supportFragmentManager, R.id.grp_taskDetail_fragmentContainer,
                remarksFragment, REMARKS_TAG)
    }

    override fun openFormCamera() {
    }

    /**
     * Passes the resolved serviceGroupColor on, so the forms screen can match this screen's
     * colour.
     */
    override fun showFormsScreen(mobileTaskId: Int, isFormEditable: Boolean, formFieldMobileId: Int, formHeaderLabel: String, title: String) {
        FormDetailsActivity.startActivityFrom(this, mobileTaskId, isFormEditable, formFieldMobileId, formHeaderLabel, title, serviceGroupColor)
    }

    /**
     * Leaves without clearing the current task, unlike showPreviousScreen.
     */
    override fun showHomeScreen() {
        finish()
    }

    override fun invokeTaskUploadService() {
        TaskUploadService.startServiceImmediately()
    }

    /**
     * Clears the loaded task, then calls the superclass back handling directly, because this
     * class's onBackPressed would only ask the presenter again.
     */
    override fun showPreviousScreen() {
        LoadTaskUseCase.clearCurrentTask()
        super.onBackPressed()
    }

    override fun showImageViewerScreen(mediaUri: String, images: ArrayList<String>) {
        this.startActivity(ImageViewerActivity.createIntent(this, mediaUri, images))
    }

    /**
     * If building the playback intent throws, the error is logged and no activity is started.
     */
    override fun playVideo(mediaUri: String) {
        var intent: Intent? = null
        try {
            intent = VideoPlaybackHelper.createIntent(this, mediaUri, getString(R.string.file_provider_authority))
        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while playing video", e)
        }

        intent?.let { this.startActivity(intent) }
    }

    /**
     * When no app can handle the browse intent, the attachment presenter is told instead of the
     * activity crashing on launch.
     */
    override fun browseFile() {
        val intent = createBrowseFileIntent()
        if(intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, ACTIVITY_ATTACH_BROWSE_FILE)
        } else{
            taskAttachmentPresenter.handleNoAvailableFileBrowser()
        }
    }

    /**
     * Records at 480p with the size limit given by the presenter. The video URI comes back in
     * onActivityResult under ACTIVITY_ATTACH_RECORD_VIDEO.
     */
    override fun recordVideo(fileSize: Long) {
        cameraWrapper.qualityProfile(CamcorderProfile.QUALITY_480P).sizeLimit(fileSize).startVideoRecord(this, ACTIVITY_ATTACH_RECORD_VIDEO, getString(R.string.file_provider_authority))
    }

    /**
     * The captured image URI is not in the result intent; onActivityResult reads it back from
     * cameraWrapper.getCameraResult.
     */
    override fun capturePhoto() {
        cameraWrapper.startImageCapture(this, (ACTIVITY_ATTACH_CAPTURE_IMAGE), getString(R.string.file_provider_authority))
    }

    /**
     * Shares the local file through the FileProvider authority as a content URI with a read grant,
     * so another app can open it with the given MIME type. A toast is shown if no app can open it.
     */
    override fun viewAttachment(mobileFileName: String, mimeType: String) {
        val fileToBeViewed = File(mobileFileName)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val fileUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), fileToBeViewed)
        intent.setDataAndType(fileUri, mimeType)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        if (intent.resolveActivity(packageManager) != null) {
            this.startActivity(intent)
        } else {
            ToastManager.showToast(this, "No apps can open " + fileToBeViewed.name)
        }
    }

    override fun showNotificationScreen(){
        startActivity(NotificationActivity.getDefaultIntent(this))
    }

    override fun showTaskListScreen() {
        startActivity(TaskListActivity.getDefaultIntent(this))
    }

    override fun revokeUriPermissionsForCamera() {
        cameraWrapper.revokeUriPermissions()
    }

    override fun requestBrowseFileReadExternal(vararg permissions: String) {
        val rationale = this.getString(R.string.rationale_write_external_storage_attachment)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_BROWSE_READ_EXTERNAL, *permissions)
    }

    override fun requestVideoCameraAudio(permissions: Array<String>) {
        val rationale = this.getString(R.string.rationale_video_camera_audio)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_VIDEO_CAMERA_AUDIO, *permissions)
    }

    override fun requestVideoAudio(permissions: Array<String>) {
        val rationale = this.getString(R.string.rationale_video_audio)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_VIDEO_AUDIO, *permissions)
    }

    override fun requestVideoCamera(permissions: Array<String>) {
        val rationale = this.getString(R.string.rationale_video_camera)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_VIDEO_CAMERA, *permissions)
    }

    override fun requestVideoWriteExternal(permissions: Array<String>) {
        val rationale = this.getString(R.string.rationale_write_external_storage_attachment)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_VIDEO_WRITE_EXTERNAL, *permissions)
    }

    override fun requestPictureCamera(permissions: Array<String>) {
        val rationale = this.getString(R.string.rationale_picture_camera)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_PICTURE_CAMERA, *permissions)
    }

    override fun requestPictureWriteExternal(permissions: Array<String>) {
        val rationale = this.getString(R.string.rationale_write_external_storage_attachment)
        permissionProvider.requestPermissions(rationale, RC_ATTACH_PICTURE_WRITE_EXTERNAL, *permissions)
    }

    override fun requestFormPictureCamera(vararg permissions: String) {
    }

    override fun requestFormPictureWriteExternal() {
    }

    /**
     * Uses ACTIVITY_REMARK_CAPTURE_IMAGE so onActivityResult sends the photo to the remarks
     * presenter rather than the attachment presenter.
     */
    override fun captureRemarkPhoto() {
        cameraWrapper.startImageCapture(this, ACTIVITY_REMARK_CAPTURE_IMAGE, getString(R.string.file_provider_authority))
    }

    override fun requestRemarkPictureCamera(vararg permissions: String) {
        val rationale = this.getString(R.string.rationale_picture_camera)
        permissionProvider.requestPermissions(rationale, RC_REMARKS_PICTURE_CAMERA, *permissions)
    }

    override fun requestRemarkPictureWriteExternal(vararg permissions: String) {
        val rationale = this.getString(R.string.rationale_write_external_storage_attachment)
        permissionProvider.requestPermissions(rationale, RC_REMARKS_PICTURE_WRITE_EXTERNAL, *permissions)
    }

    /**
     * Installs the toolbar with a close icon as the up indicator and tints the toolbar and status
     * bar. Because onCreate has already replaced -1, the tint step is skipped only if the resolved
     * colour itself is -1.
     */
    private fun setupActionBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_taskDetail)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(iconHelper!!.getDrawableIcon("clear", R.color.app_icons, R.dimen.icon_size_small_dp))
        }

        if (serviceGroupColor != -1) {
            window.setStatusBarColorCompat(serviceGroupColor)
            toolbar.setBackgroundColor(serviceGroupColor)
        }
    }

    /**
     * Creates the icon helper from the layout inflater and the AppCompat delegate, then turns on
     * icon fonts. onCreate calls this before super.onCreate.
     */
    private fun setupIconFonts() {
        iconHelper = AndroidIconicsIconHelper(this, layoutInflater, delegate)
        iconHelper!!.enableIconFont()
    }

    private fun initializeFormDetailPresentation() {
        formDetailFragment = FormDetailFragment.createFragment()
    }

    /**
     * A missing task id becomes -1. The one fragment fills several presenter roles. The attachment
     * presenter comes out of the task detail presenter, and showTaskDetail then adds the fragment
     * to the container.
     */
    private fun initializeTaskDetailPresentation() {
        val mobileTaskId = intent.getIntExtra(EXTRA_TASK_ID, -1)
        taskDetailFragment = TaskDetailFragment.createFragment()
        taskDetailFragment.setIconHelper(iconHelper!!)
        val sessionValuesDataSource = SessionLocalDataSource.getInstance(this)
        val isNotificationTask = intent.getBooleanExtra(EXTRA_IS_NOTIFICATION_TASK, false)
        taskDetailPresenter = TaskDetailPresenter(mobileTaskId, taskDetailFragment, taskDetailFragment, this, this, this, this,
                sessionValuesDataSource, getServiceTypeService(), getTaskScreenService(), getTaskService(), DefaultManifestMetaDataGetter(applicationContext),
                permissionProvider, TaskValidator(applicationContext,InjectionCore.provideServiceTypeDataSource()),
                SettingsLocalDataSource.getInstance(),InjectionCore.provideRemoteConfigDataSource(),taskDetailFragment,
                FileDownloadManager(sessionValuesDataSource,TaskDetailSessionLocalDataSource.getInstance(applicationContext)),
                InjectionCore.provideUseCaseHandler(),
                TaskDetailSessionLocalDataSource.getInstance(applicationContext),
                TaskVideoTranscodeSessionLocalDataSource.getInstance(applicationContext),
                applicationContext, isNotificationTask, InjectionCore.provideGetAttachmentUseCase(applicationContext),
                InjectionCore.provideUpdateAttachmentMobileFileNameUseCase(applicationContext),
                InjectionCore.provideTaskDeleteUseCase(this),
                InjectionCore.provideExecuteTaskActionUseCase(this),
                InjectionCore.provideUndoActionUseCase(applicationContext),
                InjectionCore.provideAddAttachmentUseCase(),
                InjectionCore.provideGetAttachmentByTaskIdUseCase()
        )
        taskAttachmentPresenter = taskDetailPresenter.taskAttachmentPresenter
        showTaskDetail()
    }

    /**
     * The local val shadows the field until it is assigned. The cast to TaskDetailPresenter links
     * the two presenters, so it needs taskDetailPresenter to be that concrete class and already
     * initialised.
     */
    override fun initializeRemarksPresentation() {
        remarksFragment = RemarksFragment()
        val remarksPresenter = RemarksPresenter(
                InjectionCore.provideSessionValuesDataSource(),
                permissionProvider,
                InjectionCore.provideSettingsDataSource(),
                InjectionCore.provideRemoteConfigDataSource(),
                InjectionCore.providePhotoService(),
                applicationContext,
                remarksFragment,
                this,
                this,
                InjectionCore.provideTaskDetailSessionDataSource(),
                InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideAddRemarksUseCase(),
                InjectionCore.provideGetAllRemarksUseCase()
        )
        this.remarksPresenter = remarksPresenter
        (taskDetailPresenter as TaskDetailPresenter).remarksPresenter = this.remarksPresenter as RemarksPresenter
    }

    /**
     * Lazy getter: the first call creates and stores the service, and later calls return the same
     * instance. The getters below follow the same pattern.
     */
    private fun getServiceTypeService(): ServiceTypeService {
        if (serviceTypeService == null) {
            serviceTypeService = ServiceTypeService()
        }
        return serviceTypeService!!
    }

    private fun getTaskSearchService(): TaskSearchService {
        if (taskSearchService == null) {
            taskSearchService = TaskSearchService()
        }
        return taskSearchService!!
    }

    private fun getTaskService(): TaskService {
        if (taskService == null) {
            taskService = TaskService()
        }
        return taskService!!
    }

    private fun getTaskScreenService(): TaskScreenService {
        if (taskScreenService == null) {
            taskScreenService = TaskScreenService()
        }
        return taskScreenService!!
    }

    private fun getTaskActionUpdateDetailService(): TaskActionUpdateDetailService {
        if (taskActionUpdateDetailService == null) {
            taskActionUpdateDetailService = TaskActionUpdateDetailService()
        }
        return taskActionUpdateDetailService!!
    }

    /**
     * Builds a GET_CONTENT intent for any openable file type. If the intent from
     * createSamsungBrowseFileIntent resolves, a chooser is returned with that intent as primary
     * and the default one offered as an extra option; otherwise only the default intent is
     * returned.
     */
    private fun createBrowseFileIntent() : Intent {
        val mDefaultIntent = Intent(Intent.ACTION_GET_CONTENT)
        mDefaultIntent.addCategory(Intent.CATEGORY_OPENABLE)
        mDefaultIntent.type="*/*"

        val samsungIntent = createSamsungBrowseFileIntent()
        if(packageManager.resolveActivity(samsungIntent, 0) != null){
            val finalIntent = Intent.createChooser(samsungIntent, getString(R.string.intent_browse_file))
            // Put the default intent in the extra initial intents
            finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(mDefaultIntent))
            return finalIntent
        } else{
            return mDefaultIntent
        }
    }

    /**
     * A custom pick action with a CONTENT_TYPE extra for all types. It is used only when some
     * installed app resolves it.
     */
    private fun createSamsungBrowseFileIntent(): Intent {
        val intent = Intent("com.sec.android.app.myfiles.PICK_DATA")
        intent.putExtra("CONTENT_TYPE", "*/*")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        return intent
    }

    /**
     * The activity-result codes 8001–8003 and 9001 are distinct from each other, so
     * onActivityResult can tell the four sources apart.
     */
    companion object {
        internal val TAG = TaskDetailActivity::class.java.simpleName
        private val ACTIVITY_ATTACH_BROWSE_FILE = 8001
        private val ACTIVITY_ATTACH_CAPTURE_IMAGE = 8002
        private val ACTIVITY_ATTACH_RECORD_VIDEO = 8003
        private val ACTIVITY_REMARK_CAPTURE_IMAGE = 9001

        private val EXTRA_IS_NOTIFICATION_TASK = "com.cynovio.holmes.EXTRA_IS_NOTIFICATION_TASK"
        private val EXTRA_SERVICEGROUP_COLOR = "com.cynovio.holmes.EXTRA_SERVICEGROUP_COLOR"
        private val EXTRA_TASK_ID = "com.cynovio.holmes.EXTRA_TASK_ID"
        private val EXTRA_TITLE = "com.co_rmanttech.holmes.EXTRA_TITLE"
        private val EXTRA_SERVICE_TYPE_ID = "com.cynovio.holmes.EXTRA_SERVICE_TYPE_ID"
        private const val RC_COARSE_FINE_LOCATION = 100
        private const val RC_BLUETOOTH = 400

        private const val RC_ATTACH_VIDEO_CAMERA_AUDIO = 400
        private const val RC_ATTACH_VIDEO_AUDIO = 401
        private const val RC_ATTACH_VIDEO_CAMERA = 402
        private const val RC_ATTACH_VIDEO_WRITE_EXTERNAL = 403
        private const val RC_ATTACH_PICTURE_CAMERA = 300
        private const val RC_ATTACH_PICTURE_WRITE_EXTERNAL = 301
        private const val RC_ATTACH_BROWSE_READ_EXTERNAL = 200
        private const val RC_REMARKS_PICTURE_CAMERA = 500
        private const val RC_REMARKS_PICTURE_WRITE_EXTERNAL = 501

        private const val FROM_DETAIL_TAG = "com.cynovio.holmes.FORM_DETAIL"
        private const val TASK_DETAIL_TAG = "com.cynovio.holmes.TASK_DETAIL"
        private const val REMARKS_TAG = "com.cynovio.holmes.REMARKS"

        /**
         * Only builds the intent and does not start it. No colour extra is set, so onCreate falls
         * back to primary_dark.
         */
        fun createPendingIntent(context: Context, mobileTaskId: Int, title: String): Intent {
            val intent = Intent(context, TaskDetailActivity::class.java)
            intent.putExtra(EXTRA_TASK_ID, mobileTaskId)
            intent.putExtra(EXTRA_TITLE, title)
            return intent
        }



        /**
         * Defaults the colour to -1, which makes onCreate use primary_dark.
         */
        fun startActivityFrom(context: Context, mobileTaskId: Int, title: String,serviceGroupColor: Int?=-1) {
            val intent = Intent(context, TaskDetailActivity::class.java)
            intent.putExtra(EXTRA_TASK_ID, mobileTaskId)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_SERVICEGROUP_COLOR, serviceGroupColor)
            context.startActivity(intent)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is set so the activity can be started from a context that is not
         * an activity. The notification flag is passed on to TaskDetailPresenter in
         * initializeTaskDetailPresentation.
         */
        fun startActivityFromNotification(context: Context, mobileTaskId: Int, title: String) {
            val intent = Intent(context, TaskDetailActivity::class.java)
            intent.putExtra(EXTRA_TASK_ID, mobileTaskId)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_IS_NOTIFICATION_TASK, true)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        /**
         * A null or blank colour string gives a colour seeded from the group name; otherwise the
         * string is parsed, for example "#FF5722". The title is always title_create, and
         * serviceTypeId is later handed to the presenter in showTaskDetail.
         */
        fun startActivityFrom(context: Context, mobileTaskId: Int, serviceTypeId: String, serviceGroupColor: String?, serviceGroupName: String?) {
            val color: Int = if (serviceGroupColor == null || serviceGroupColor.isNullOrBlank())
                ColorUtil.getColorBySeed(serviceGroupName)
            else
                Color.parseColor(serviceGroupColor)

            val intent = Intent(context, TaskDetailActivity::class.java)
            intent.putExtra(EXTRA_TASK_ID, mobileTaskId)
            intent.putExtra(EXTRA_TITLE, context.resources.getString(R.string.title_create))
            intent.putExtra(EXTRA_SERVICEGROUP_COLOR, color)
            intent.putExtra(EXTRA_SERVICE_TYPE_ID, serviceTypeId)

            context.startActivity(intent)
        }
    }
}
