/*
 * Shows one task's form as tabbed pages and lets the user view or edit it, depending on the flag
 * passed in the launch intent. onCreate reads the intent extras, colours the bars, builds a
 * FormPagerAdapter with its use cases and reference-data manager, and then loads the task
 * asynchronously. When the load succeeds, the task reaches the adapter, the pages are built, and
 * the pager can jump to a requested field. The resumed flag links that callback to the lifecycle,
 * so the adapter's event listeners run only while the screen is in the foreground. Back presses
 * and menu actions first let the adapter handle leaving the current page.
 */
package com.cynovio.holmes.presentation.formdetail

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.DeleteTaskAttachmentEvent
import com.cynovio.holmes.commons.camera.CameraWrapper
import com.cynovio.holmes.commons.camera.DefaultCameraAppWrapper
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCase
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.TaskBaseActivity
import com.cynovio.holmes.presentation.refdatasearch.RefDataSearchActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.google.common.eventbus.Subscribe
import java.text.MessageFormat

/**
 * The task id, field id and label, editable flag, title and colour all come from the intent that
 * startActivityFrom builds.
 */
class FormDetailsActivity : TaskBaseActivity() {

    private lateinit var useCaseHandler: UseCaseHandler
    private var tabLayout: TabLayout? = null
    internal var formPager: ViewPager? = null
    internal var formPagerAdapter: FormPagerAdapter? = null
    private var cameraWrapper: CameraWrapper? = null
    private lateinit var taskUpdateUseCase: UseCase<UseCaseRequest<Task>, UseCaseResponse<Task>>
    private var permissionProvider: EasyPermissionProvider? = null
    /**
     * Stays null until the load callback delivers a task, so menu actions are ignored before then.
     */
    internal var task: Task? = null
    private var refDataManager: RefDataManager? = null
    /**
     * Set in onResume and cleared in onPause, so the load callback can tell whether to start
     * listeners itself.
     */
    private var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_form_details)
        Logger.i(TAG, "Create activity = Form Details ( $title ) ")

        cameraWrapper = DefaultCameraAppWrapper(this)

        permissionProvider = EasyPermissionProvider(this)
        // The adapter depends on this manager, so when no template field data source is provided,
        // no adapter is built and the pager stays empty.
        InjectionCore.provideTemplateFieldDataSource(this)?.let {
            refDataManager = RefDataManager(
                this,
                it
            )
        }
        useCaseHandler = InjectionCore.provideUseCaseHandler()
        taskUpdateUseCase = InjectionCore.provideTaskUpdateUseCase(this)

        // A missing task id reads as 0, and a missing field id reads as -1, which later means
        // "don't jump to a field".
        val taskId = intent.getIntExtra(EXTRA_TASK_ID, 0)
        val formFieldId = intent.getIntExtra(EXTRA_MOBILE_FORM_FIELD_ID, -1)
        val formHeaderLabel = intent.getStringExtra(EXTRA_MOBILE_FORM_FIELD_LABEL)
        val editable = intent.getBooleanExtra(EXTRA_EDITABLE, false)

        val titleHeader = intent.getStringExtra(EXTRA_TITLE_HEADER)
        // -1 marks "no colour", which leaves the action bar, status bar and tabs with their theme
        // colours.
        val servicegroupColor = intent.getIntExtra(EXTRA_SERVICEGROUP_COLOR, -1)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = titleHeader
            if (servicegroupColor != -1) {
                supportActionBar!!.setBackgroundDrawable(ColorDrawable(servicegroupColor))
            }
        }
        if (servicegroupColor != -1) {
            window.setStatusBarColorCompat(servicegroupColor)
        }


        // Read-only forms keep the keyboard hidden when the screen opens.
        if (!editable) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }

        tabLayout = findViewById(R.id.tabs)
        tabLayout?.run {
            visibility = View.VISIBLE
            if (servicegroupColor != -1) {
                setBackgroundColor(servicegroupColor)
            }
        }

        refDataManager?.let {
            formPagerAdapter = FormPagerAdapter(
                useCaseHandler, taskUpdateUseCase,
                InjectionCore.providePerformCalculationUseCase(),
                supportFragmentManager,
                this,it
            )
            formPagerAdapter!!.setFormEditable(editable)

        }

        var taskScreen = this.taskScreen
        if (taskScreen != null) {
            formPagerAdapter?.setTaskScreenUrl(taskScreen.url)
        }
        // The adapter may still be null here; the pager is bound anyway, and the tabs mirror
        // whatever pages it has.
        formPager = findViewById(R.id.form_details_pager)
        // Set up the ViewPager with the sections adapter.
        formPager!!.adapter = formPagerAdapter
        tabLayout!!.setupWithViewPager(formPager)

        val loadTaskUseCaseRequest = LoadTaskUseCase.Request().apply {
            mobileTaskId = taskId

        }
        // The request runs through a handler, and the result arrives in the callback below,
        // possibly after onResume has already run.
        InjectionCore.provideUseCaseHandler().execute(InjectionCore.provideLoadTaskUseCase(this),
            UseCaseRequest(loadTaskUseCaseRequest), object : UseCaseCallback<UseCaseResponse<LoadTaskUseCase.Response>> {
                override fun onSuccess(response: UseCaseResponse<LoadTaskUseCase.Response>?) {

                    val extractedTask = response?.responseValue?.task
                    extractedTask?.let {
                        task = it
                        // The task number is upper-cased for the title, for example "ab-12"
                        // becomes "AB-12". Without an action bar, this check fails even for a task
                        // that has an id, so the title falls to the saved or new-application
                        // string.
                        if (it.id != null && supportActionBar != null) {
                            val taskNumber = it.taskNumber
                            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                            supportActionBar!!.title = taskNumber!!.toUpperCase()
                        } else if (it.isSaved) {
                            setTitle(R.string.title_edit_application)
                        } else {
                            setTitle(R.string.title_new_application)
                        }


                        // Order matters: the adapter gets the task, builds its pages, the pager is
                        // told the page set changed, and only then are listeners started, if the
                        // activity is in the foreground. onResume may already have run before the
                        // load finished.
                        formPagerAdapter?.setTask(it)
                        formPagerAdapter?.init()
                        formPagerAdapter?.notifyDataSetChanged()
                        if (resumed) {
                            formPagerAdapter?.startEventListeners()
                        }

                        // Posting delays the jump until the pager has processed the page change
                        // signalled above, so the selected position matches the new page set.
                        if (formFieldId != -1 && formPagerAdapter != null) {
                            formPager?.post {
                                formPager?.let {
                                    it.setCurrentItem(
                                        formPagerAdapter!!.getSelectedPosition(formFieldId, formHeaderLabel), true)
                                }
                            }

                        }
                    }


                }

                override fun onFailure(error: Exception) {
                    // The task id is filled into the string resource's pattern, and then the
                    // screen closes, since there is no task to show.
                    val errorMsg = MessageFormat.format(applicationContext.getString(R.string.toast_task_not_exist), taskId)
                    ToastManager.showToast(this@FormDetailsActivity, errorMsg)
                    finish()
                }
            })

    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Before the task has loaded, the adapter may have no pages yet; the load callback starts
        // the listeners again once it has.
        formPagerAdapter?.startEventListeners()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        formPagerAdapter?.stopEventListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        refDataManager?.clear()
        // The reference-data manager and the adapter are released here, matching their creation in
        // onCreate.
        formPagerAdapter?.cleanUp()
    }

    /**
     * The adapter handles leaving the current page before the activity finishes, and the whole
     * step is timed for the performance log.
     */
    override fun onBackPressed() {
        val durationCalculator = DurationCalculator().start()
        formPagerAdapter?.handleOnNavigatePage()
        super.onBackPressed()
        Logger.d("PerformanceLogger", "$TAG.onBackPressed: ${durationCalculator.end().formattedTime}")
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any item, including Up, is consumed without effect until the task has loaded.
        if (task == null) {
            return true
        }
        formPagerAdapter?.handleOnNavigatePage()
        // Only the cancel-application item cancels; every other item, Up included, goes to
        // navigate.
        if (item!!.getItemId() == R.id.action_cancel_application) {
            cancelApplication(task!!)
        } else {
            navigate(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful search result that has data is handed to the reference-data manager.
        // Other request codes, and a cancelled search, fall through to the superclass.
        if (requestCode == RefDataManager.RC_REF_DATA_SEARCH && resultCode == RESULT_OK && data != null) {
            RefDataSearchActivity.getData(data).let {
                refDataManager?.onRefDataSearchItemSelected(
                    it.id, it.value
                )
            }
        } else
            super.onActivityResult(requestCode, resultCode, data)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are forwarded so the permission provider can finish requests it started.
        permissionProvider!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * This handler runs on the Guava event bus when a DeleteTaskAttachmentEvent is posted to a bus
     * that has this activity registered.
     */
    @Subscribe
    fun onDeleteTaskAttachment(event: DeleteTaskAttachmentEvent) {
        attachmentService!!.delete(event.taskAttachment)
    }

    companion object {
        private val TAG = FormDetailsActivity::class.java.simpleName

        private val CAMERA_PIC_REQUEST = 1126
        private val RC_PICTURE_CAMERA = 300
        private val RC_PICTURE_WRITE_EXTERNAL = 301

        /**
         * These keys are shared by startActivityFrom, which writes the extras, and onCreate, which
         * reads them.
         */
        private val EXTRA_TASK_ID = "com.cynovio.holmes.EXTRA_TASK_ID"
        private val EXTRA_MOBILE_FORM_FIELD_ID = "com.cynovio.holmes.EXTRA_MOBILE_FORM_FIELD_ID"
        private val EXTRA_MOBILE_FORM_FIELD_LABEL = "com.cynovio.holmes.EXTRA_MOBILE_FORM_FIELD_LABEL"
        private val EXTRA_EDITABLE = "com.cynovio.holmes.EXTRA_EDITABLE"

        private val EXTRA_TITLE_HEADER = "com.cynovio.holmes.EXTRA_TITLE_HEADER"
        private val EXTRA_SERVICEGROUP_COLOR = "com.cynovio.holmes.EXTRA_SERVICEGROUP_COLOR"

        /**
         * This is the single entry point for building the launch intent. The form field id and
         * header label let the screen open on a given page once the task has loaded.
         */
        fun startActivityFrom(context: Context,
                              mobileTaskId: Int,
                              isFormEditable: Boolean,
                              formFieldMobileId: Int,
                              formHeaderLabel: String,
                              titleHeader: String,
                              serviceGroupColor: Int?) {
            val intent = Intent(context, FormDetailsActivity::class.java)
            intent.putExtra(EXTRA_TASK_ID, mobileTaskId)
            intent.putExtra(EXTRA_EDITABLE, isFormEditable)
            intent.putExtra(EXTRA_MOBILE_FORM_FIELD_ID, formFieldMobileId)
            intent.putExtra(EXTRA_MOBILE_FORM_FIELD_LABEL, formHeaderLabel)
            intent.putExtra(EXTRA_TITLE_HEADER, titleHeader)
            intent.putExtra(EXTRA_SERVICEGROUP_COLOR, serviceGroupColor)

            context.startActivity(intent)
        }
    }

}
