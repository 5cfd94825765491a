/*
 * Shows one section of a form as a scrolling list of field widgets and saves the edited values
 * back. init() must supply the section model and helpers before onCreate builds one widget per
 * field. onCreateView then groups the widgets under their headers and registers with the event
 * bus, and onPause saves through a use case. Photo, signature and barcode widgets start the
 * camera, a drawing dialog or a scanner app, and the widget that started the action is kept in a
 * last* field so that the result reaches it. Photo URIs cached by field sequence feed the image
 * viewer's gallery, and calculation change events make the adapter recalculate.
 */
package com.cynovio.holmes.presentation.formdetail

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.ChangeEventType
import com.cynovio.holmes.broadcast.event.DeleteTaskAttachmentEvent
import com.cynovio.holmes.broadcast.event.FormFieldValueChangeEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.camera.CameraWrapper
import com.cynovio.holmes.commons.camera.DefaultCameraAppWrapper
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.widget.signature.SignatureView
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.form.SaveFormFieldsUseCase
import com.cynovio.holmes.location.utils.LocationConverter
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.FormFieldIndicator
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.image.ImageViewerActivity
import com.cynovio.holmes.presentation.taskdetail.FormSaveSuccessEvent
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.service.AttachmentService
import com.cynovio.holmes.service.CalculationManager
import com.cynovio.holmes.service.FormService
import com.cynovio.holmes.service.PhotoService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.widget.FormBarcode
import com.cynovio.holmes.widget.FormHeader
import com.cynovio.holmes.widget.FormPhoto
import com.cynovio.holmes.widget.FormSignature
import com.cynovio.holmes.widget.FormWidget
import com.cynovio.holmes.widget.FormWidgetFactory
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe

import java.io.File
import java.io.IOException
import java.sql.SQLException
import java.util.Date

class FormDetailFragment : Fragment() {

  /**
   * Read through the getter on each access rather than stored, so every read goes to
   * SettingsLocalDataSource.getInstance().
   */
  private val settingsDataSource: SettingsDataSource
    get() = SettingsLocalDataSource.getInstance()

  /**
   * Null while no adapter has been set by init(), and setFormLookupHolder does nothing in that
   * case.
   */
  private val formLookupValueHolder: FormPagerAdapter.FormLookupValueHolder? get() = adapter?.formLookupValueHolder

  /**
   * Kept in step with the pager's visibility hint by setUserVisibleHint below.
   */
  var isVisibleToUser = false
    private set

  var adapter: FormPagerAdapter? = null
    private set

  private val eventBus: EventBus = EventBusFactory.getInstance().eventBus

  /**
   * The subset of formWidgets whose field type is CALCULATION. They are registered on the event
   * bus alongside the fragment in onCreateView and unregistered in onDestroyView.
   */
  private val calculatedFormWidgets = ArrayList<FormWidget>()

  /**
   * Set from the activity in onCreate and returned by the getContext override, so it is null
   * before onCreate runs.
   */
  private var context: Context? = null

  private var formService: FormService? = null
  private var photoService: PhotoService? = null
  private var attachmentService: AttachmentService? = null
  private var lockingManager: FormLockingManager? = null
  private var calculationManager: CalculationManager? = null

  /**
   * The three last* fields remember which widget started the camera, the signature dialog or the
   * scanner. The asynchronous result is written to whatever widget they hold when it arrives.
   */
  private var lastFormPhoto: FormPhoto? = null
  private var lastFormSignature: FormSignature? = null
  private var lastFormBarcode: FormBarcode? = null

  private val sessionPreferences: SessionValuesDataSource by lazy { InjectionCore.provideSessionValuesDataSource() }
  private val remoteConfigDataSource: RemoteConfigDataSource by lazy { InjectionCore.provideRemoteConfigDataSource() }

  /**
   * Maps a field's sequence number to the URI string of its photo. The image viewer receives the
   * values sorted by key, so sequences 3 and 1 give the gallery order [uri of 1, uri of 3].
   */
  private var photoUris = HashMap<Int, String>()

  private val formWidgets = ArrayList<FormWidget>()

  /**
   * Holds the first widget created in initFormWidgets and is not changed afterwards.
   */
  private var viewFocused: FormWidget? = null
  private var formSectionModel: FormSectionModel? = null

  private var refDataManager: RefDataManager? = null

  /**
   * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
   */
  internal lateinit var cameraWrapper: CameraWrapper

  private var permissionProvider: PermissionProvider? = null

  private var useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler()

  private var saveFormFieldsUseCase: UseCase<UseCaseRequest<SaveFormFieldsUseCase.Request>, UseCaseResponse<FormSectionModel>> = InjectionCore.provideSaveFormFieldsUseCase()

  private var addAttachmentToFormFieldUseCase: UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>> = InjectionCore.provideAddAttachmentToFormFieldUseCase()

  companion object {
    // Passed to cameraWrapper.startImageCapture and matched again in onActivityResult to recognise
    // the camera's result.
    private const val CAMERA_PIC_REQUEST = 1126
    val TASK_SCREEN_URL = "com.cynovio.holmes.TASK_SCREEN_URL"
    val FORM_FIELDS_ENABLED = "com.cynovio.holmes.FORM_FIELDS_ENABLED"

    private const val RC_PICTURE_CAMERA = 300
    private const val RC_PICTURE_WRITE_EXTERNAL = 301
    private const val RC_REF_DATA_SEARCH = 302
    // Request code for the external scanner activity, handled in the second branch of
    // onActivityResult.
    private const val SCAN_RESULT_CODE = 1127

    // URL template whose {0} placeholder is filled by NetworkUtil.formatUrl with an attachment's
    // web path or id.
    private const val API_ATTACHMENT = "/api/attachment/{0}"

    private const val TAG = "FormDetailFragment"

    // Creates the fragment with its screen URL and editability in the arguments bundle; onCreate
    // reads both back and builds widgets only when both are present.
    fun createFragment(
        isFormEditable: Boolean,
        taskScreenUrl: String
    ): FormDetailFragment {
      val args = Bundle().also {
        it.putString(TASK_SCREEN_URL, taskScreenUrl)
        it.putBoolean(FORM_FIELDS_ENABLED, isFormEditable)
      }

      return FormDetailFragment().also {
        it.arguments = args
      }
    }
  }

  /**
   * Returns true as soon as one widget reports itself dirty. With no widgets it returns false.
   */
  fun isFormDirty(): Boolean {
    for (widget in formWidgets) {
      if (widget.isDirty) {
        return true
      }
    }
    return false
  }

  /**
   * Builds the services and the camera wrapper before calling initFormWidgets, since widget
   * creation and later callbacks depend on them.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    val durationCalculator = DurationCalculator().start()
    super.onCreate(savedInstanceState)
    context = activity
    formService = FormService()
    photoService = PhotoService()
    attachmentService = AttachmentService()
    permissionProvider = EasyPermissionProvider(requireActivity())
    cameraWrapper = DefaultCameraAppWrapper(this)
    val args = arguments
    // Bundle.getBoolean returns false when the key is missing, so this is null only when the
    // fragment has no arguments at all.
    val isFormEditable = args?.getBoolean(FORM_FIELDS_ENABLED)
    val taskScreenUrl = args?.getString(TASK_SCREEN_URL)
    if (taskScreenUrl != null && isFormEditable != null) {
      initFormWidgets(taskScreenUrl, isFormEditable)
    }

    Logger.d("PerformanceLogger", "${TAG}.onCreate: ${durationCalculator.end().formattedTime}")
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val durationCalculator = DurationCalculator().start()
    // The resulting hierarchy is the inflated FrameLayout, then a vertical LinearLayout, then a
    // ScrollView holding the grouped widgets from addWidgetsToView.
    val fragmentView = inflater.inflate(R.layout.fragment_form_detail, container, false) as FrameLayout

    // Create a new ScrollView and add to it the fragment's form widgets

    val scrollView = ScrollView(context).apply {
      layoutParams = FormWidget.DEFAULT_LAYOUT_PARAMS
      addView(addWidgetsToView())
    }

    fragmentView.addView(LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = FormWidget.DEFAULT_LAYOUT_PARAMS
      addView(scrollView)
    })

    // Registration here is paired with the unregistration in onDestroyView, so events reach the
    // fragment and its calculation widgets only while a view exists.
    eventBus.register(this)
    calculatedFormWidgets.forEach {
      eventBus.register(it)
    }

    Logger.d("PerformanceLogger", "${TAG}.onCreateView: ${durationCalculator.end().formattedTime}")

    return fragmentView
  }

  override fun onPause() {
    super.onPause()
    // Saves on every pause, so leaving the page or the app keeps the current field values.
    saveFormFields()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    eventBus.unregister(this)
    calculatedFormWidgets.forEach {
      eventBus.unregister(it)
    }
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    this.isVisibleToUser = isVisibleToUser
  }

  /**
   * Handles two results. A photo from the camera is resized, tagged with location and attached to
   * the remembered photo field. A barcode value from the scanner is written to the remembered
   * barcode widget.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, it: Intent?) {
    if (requestCode == CAMERA_PIC_REQUEST && resultCode != Activity.RESULT_CANCELED) {
      val uri = cameraWrapper.getCameraResult()
      // The wrapper's URI grants are withdrawn once the result URI has been read, before the file
      // is used.
      cameraWrapper.revokeUriPermissions()

      var file: File? = File(uri.path)

      // An empty file means the camera produced no image, so nothing is attached and the field is
      // left unchanged.
      if (file!!.length() == 0L) {
        Logger.w(TAG, "Unable to attach photo, content is empty.")
        return
      }

      var exInterface: ExifInterface? = null
      try {
        // The EXIF data is read from the original capture path before any resizing. A failure is
        // only logged, and exInterface then stays null.
        exInterface = ExifInterface(uri.path)
      } catch (e: IOException) {
        Logger.e(TAG, e.messageOrClassname())
      }

      val locconverter = LocationConverter()

      val shouldRetainOriginalImage = lastFormPhoto?.formField?.shouldRetainOriginalImage()
      Logger.i(TAG, "should retain original image: $shouldRetainOriginalImage")
      // Resizes unless the field asks for the original image. A null result (no photo field
      // remembered) also resizes, and if resizing returns null the whole attach step is skipped.
      if (shouldRetainOriginalImage != true)
        file = FileUtil.resizeImage(file, requireContext(), true)

      if (file != null) {
        val resizedImageUri = Uri.fromFile(file)
        lastFormPhoto?.loadImage(file)
        val location = sessionPreferences.getCurrentLocation()
        //add photo exif
        var attachment: TaskAttachment
        locconverter.photoExifGenerator(location, resizedImageUri.encodedPath, exInterface)

        val formField = lastFormPhoto?.formField as? FormField ?: run {
          Logger.w(TAG, "Unable to attach photo, no photo field is remembered.")
          return
        }
        // Reuses the field's existing attachment object when there is one, such as on a retake.
        // The id is cleared so the object carries no earlier id into the update.
        attachment = formField.attachment ?: TaskAttachment()
        attachment.id = null
        attachment.fileName = getPhotoService().getImageFileName(resizedImageUri)
        attachment.mimeType = FileUtil.getMimeTypeFrom(resizedImageUri)
        if (SettingsLocalDataSource.getInstance().isSavePhotoToGallery) {
          // Copies the image to public media only when the gallery setting is on.
          // TakePhotoButtonListener requests WRITE_EXTERNAL_STORAGE under the same setting.
          FileUtil.copyMediaToPublicFolder(file, attachment.mimeType!!, context!!)
        }

        attachment.capturedDateTime = DateTimeUtil.getDateAndConvertToWebformatToDate()
        attachment.authorId = sessionPreferences.agentId

        attachment.mobileFileName = resizedImageUri.toString()

        Logger.i(TAG, "attaching file to field: ${attachment.mobileFileName}")

        attachment.fileSize = file.length()
        attachment.tenantId = sessionPreferences.tenantId

        if (location != null) {
          // Stores latitude and longitude plus accuracy, and converts the fix's epoch-millisecond
          // time into a Date.
          attachment.capturedLocation = Address(location.latitude, location.longitude).also {
            it.accuracy = location.accuracy
            it.timestamp = Date(location.time)
          }
        } else {
          Logger.w(TAG, "No location was captured when photo is captured for field  ${formField.label}")
        }
        lastFormPhoto?.showAdditionalPhotoDetails(location != null, attachment, attachment.capturedLocation)
        // Updates the in-memory field before the use case runs, and marks it dirty so isFormDirty
        // reports the change when the form is next saved.
        formField.attachment = attachment
        formField.value = attachment.fileName
        formField.isDirty = true

        // save attachment to field and set field value to file location
        useCaseHandler.execute(addAttachmentToFormFieldUseCase, UseCaseRequest(formField),
            object : UseCaseCallback<UseCaseResponse<Void>> {
              override fun onSuccess(response: UseCaseResponse<Void>?) {
                // The widget's UI is refreshed only after the attachment has been stored; on
                // failure the error is only logged.
                lastFormPhoto?.updateMobileFieldValue(resizedImageUri.toString())
                lastFormPhoto?.toggleMissingFieldIndicatorDisplay(false)
                lastFormPhoto?.initRequiredField()

                lastFormPhoto?.let {
                  val attachmentUri = getAttachmentUri(attachment)
                  // A sequence gets its cached URI and preview click listener whenever its entry
                  // is missing or differs, so a retake replaces the entry already there. Deleting
                  // the attachment clears the entry (see onDeleteTaskAttachment), so the next photo
                  // for that field registers again.
                  if (photoUris[formField.sequence] != attachmentUri) {
                    photoUris[formField.sequence] = attachmentUri
                    addPhotoPreviewListener(it, attachmentUri)
                  }
                }
                Logger.d(TAG, "New photo taken for form field = ${lastFormPhoto!!.formField.label}...")
              }

              override fun onFailure(error: Exception) {
                Logger.e(TAG, "Error encountered while adding attachment to form field.", error)
              }
            })
      }
    } else if (requestCode == SCAN_RESULT_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        if (lastFormBarcode != null) {
          // The scanner app returns the decoded text in the "SCAN_RESULT" extra.
          val scanResult = it!!.getStringExtra("SCAN_RESULT")
          lastFormBarcode?.value = scanResult
          lastFormBarcode?.initRequiredField()
        } else if (context != null) {
          ToastManager.showToast(context!!, R.string.form_barcode_scan_fail)
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {
        // A cancelled scan can arrive after the fragment is detached, and getString needs it
        // attached, so the toast is skipped in that case.
        if (!isAdded) return
        ToastManager.showToast(context!!, getString(R.string.toast_scan_canceled))
      }
    }
  }

  /**
   * Must be called before onCreate. initFormWidgets reads formSectionModel and uses lockingManager
   * with a non-null assertion, and refDataManager is needed for fields with reference data.
   */
  fun init(adapter: FormPagerAdapter,
           formSectionModel: FormSectionModel,
           refDataManager: RefDataManager,
           calculationManager: CalculationManager,
           lockingManager: FormLockingManager) {
    this.adapter = adapter
    this.formSectionModel = formSectionModel
    this.refDataManager = refDataManager
    this.calculationManager = calculationManager
    this.lockingManager = lockingManager
  }

  /**
   * Writes the section's fields through SaveFormFieldsUseCase. A missing model is logged and
   * nothing is saved.
   */
  fun saveFormFields() {

    if (formSectionModel == null) {
      Logger.w(TAG, "formSectionModel is null")
      return
    }

    // The model's dirty flag is recomputed from the widgets before saving, so it reflects the
    // edits made since creation.
    formSectionModel?.isDirty = isFormDirty()

    val request = SaveFormFieldsUseCase.Request(formSectionModel!!)
    useCaseHandler.execute(saveFormFieldsUseCase, UseCaseRequest(request),
        object : UseCaseCallback<UseCaseResponse<FormSectionModel>> {
          override fun onSuccess(response: UseCaseResponse<FormSectionModel>?) {
            if (response == null) {
              return
            }

            // The saved model returned by the use case replaces the local one.
            formSectionModel = response.responseValue

            // Only fields with a non-empty value are passed on, which is why setFormLookupHolder
            // can assert a non-null value.
            formSectionModel?.formFields!!.filterNot { TextUtils.isEmpty(it.value) }
                .forEach {
                  setFormLookupHolder(it)
                }

            // Other subscribers are told the save succeeded. A null response skips this post, and
            // so does a failure.
            eventBus.post(FormSaveSuccessEvent())
          }

          override fun onFailure(error: Exception) {
            Logger.e(TAG, "Error saving fields ", error)
          }
        })
  }

  /**
   * Returns the activity captured in onCreate instead of the framework's host context.
   */
  override fun getContext(): Context? {
    return context
  }

  /**
   * Lays out formWidgets in order. Each FormHeader starts a new group, and each following field
   * goes into that header's widgetContainer. Fields that come before any header share one default
   * group whose label is hidden.
   */
  private fun addWidgetsToView(): View {

    val scale = resources.displayMetrics.density
    // Converts 10dp to pixels with rounding. For example, density 2.0 gives (20 + 0.5).toInt() =
    // 20, and density 1.5 gives 15.5 truncated to 15.
    val dpAsPixels = (10 * scale + 0.5f).toInt()

    val container = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = FormWidget.DEFAULT_LAYOUT_PARAMS
      setPadding(0, dpAsPixels, 0, dpAsPixels)
    }

    var linearLayout: LinearLayout? = null
    for (w in formWidgets) {
      if (w is FormHeader) {
        linearLayout = w.widgetContainer
        (w.layout?.parent as? ViewGroup)?.removeView(w.layout)
        container.addView(w.layout)
      } else {
        // if there is no header to group/organize fields, then create a default one without a label
        if (linearLayout == null) {
          val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

          val headerContainer = inflater.inflate(R.layout.widget_form_header_container, null) as LinearLayout
          linearLayout = headerContainer.findViewById<LinearLayout>(R.id.widget_container)
          // hide default non-existing header with Label
          val headerLabel = headerContainer.findViewById<TextView>(R.id.field_label)
          headerLabel.visibility = View.GONE
          container.addView(headerContainer)
        }

        val viewGroup = w.layout

        (viewGroup?.parent as? ViewGroup)?.removeView(viewGroup)
        linearLayout!!.addView(viewGroup)

        // Only special widget types get fragment-level listeners here, because their actions need
        // the fragment for activity results, dialogs or permissions.
        if (w is FormPhoto) {
          bindFormPhotoListeners(w)
        } else if (w is FormSignature) {
          bindFormSignatureListeners(w)

          renderSignatureView(w)

        } else if (w is FormBarcode) {
          bindFormBarcodeListener(w)
        }
      }
    }

    return container
  }

  /**
   * Creates and configures one widget per field of the current section model and appends it to the
   * shared formWidgets list, which it also returns. If no model or fields were set through init()
   * the list stays empty.
   */
  private fun initFormWidgets(taskScreen: String, isFormEditable: Boolean): List<FormWidget> {

    val durationCalculator = DurationCalculator().start()

    val formWidgetFactory = FormWidgetFactory.instance

    //cache photos to be used later for preview
    formSectionModel?.formFields?.filter { FieldType.PHOTO.intValue == it.type }?.forEach { field ->
      field.attachment?.let { attachment -> photoUris[field.sequence] = getAttachmentUri(attachment) }
    }

    val formFields = formSectionModel?.formFields
    if (formFields == null) {
      Logger.e(TAG, "Empty form fields passed")
      return emptyList()
    }

    for (field in formFields) {
      val widget = formWidgetFactory.createWidget(field, context!!, taskScreen, isFormEditable, lockingManager!!, field.hasRefData(), formSectionModel?.headerId ?: -1)
      widget.toggleMissingFieldIndicatorDisplay(field.isRequired(taskScreen) && TextUtils.isEmpty(field.value) && field.attachment != null && TextUtils.isEmpty(field.attachment!!.mobileFileName))
      // The missing indicator is shown when the field is required, has no value and has an
      // attachment without a local file name, or when the field reports an error.
      widget.toggleMissingFieldIndicatorDisplay((field.isRequired(taskScreen)
          && TextUtils.isEmpty(field.value)
          && field.attachment != null
          && TextUtils.isEmpty(field.attachment?.mobileFileName)) || field.hasError())
      if (viewFocused == null) {
        viewFocused = widget
      }

      formWidgets.add(widget)
      if (FieldType.CALCULATION.intValue == field.type) {
        calculatedFormWidgets.add(widget)
      }

      // Photo fields that already have an attachment get a clickable preview right away. New
      // photos get theirs after capture in onActivityResult.
      if (FieldType.PHOTO.intValue == field.type && field.attachment != null) {
        val attachmentUri = getAttachmentUri(field.attachment!!)
        addPhotoPreviewListener(widget as FormPhoto, attachmentUri)
      }

      if (field.refData != null) {
        refDataManager!!.addWidget(widget, field.templateFieldId)
      }

      if (!TextUtils.isEmpty(field.value)) {
        widget.value = field.value
      }

      // Read-only forms skip the widgets' own listeners. The required flag and its display are
      // still set up below.
      if (isFormEditable) {
        widget.bindListeners()
      }
      widget.required = field.isRequired(taskScreen)
      widget.initRequiredField()
    }

    // Hands all widgets of this section to the locking manager under the section's header id.
    formSectionModel?.let { lockingManager?.cacheWidgets(it.headerId, formWidgets) }

    Logger.d("PerformanceLogger", "${TAG}.initFormWidgets with size ${formFields.size}, completed in ${durationCalculator.end().formattedTime}")

    return formWidgets
  }

  private fun addPhotoPreviewListener(formPhoto: FormPhoto, mediaUri: String) {
    formPhoto.imageViewFormPhoto?.setOnClickListener {
      // The gallery list is built at click time, so photos added or deleted after binding are
      // included. mediaUri selects the image shown first.
      showImageViewerScreen(mediaUri, ArrayList(photoUris.toSortedMap(compareBy { it }).values.toList()))
    }
  }

  /**
   * Prefers the local file name of a captured image. Otherwise it builds a server URL from the
   * session's base URL, the API template and the web path, using an empty path when none is set. A
   * null base URL throws here.
   */
  private fun getAttachmentUri(taskAttachment: TaskAttachment): String =
      taskAttachment.mobileFileName
          ?: NetworkUtil.formatUrl(sessionPreferences.baseUrl!!, API_ATTACHMENT, taskAttachment.webPath
              ?: "")

  /**
   * Copies due date and dispatch address values into the adapter's lookup holder, selected by the
   * field's indicator; other indicators are ignored.
   */
  private fun setFormLookupHolder(formField: FormField) {
    formLookupValueHolder?.let {

      if (FormFieldIndicator.DueDate.value == formField.indicator) {
        it.dueDate = DateTimeUtil.parseDate(formField.value!!)
      }

      if (FormFieldIndicator.DispatchAddress.value == formField.indicator) {
        // The dispatch address value is stored as JSON and parsed into an Address.
        it.dispatchAdd = GsonUtil.fromJson(formField.value, Address::class.java)
      }

    }
  }

  private fun showImageViewerScreen(mediaUri: String, imagesUri: ArrayList<String>) {
    startActivity(ImageViewerActivity.createIntent(context!!, mediaUri, imagesUri))
  }

  /**
   * Shows a signature preview from one of two sources. With no server attachment id, mobileValue
   * holds the id of a locally stored Photo whose bytes are decoded. With an id and a base URL, the
   * image is downloaded with Glide. Otherwise the preview is left unchanged.
   */
  private fun renderSignatureView(widget: FormWidget) {

    val formSignature = widget as FormSignature
    val field = formSignature.formField as FormField
    val attachmentId = field.attachment?.id
    if (attachmentId == null && !TextUtils.isEmpty(formSignature.formField.mobileValue)) {
      // saveSignature writes photo.id.toString() into mobileValue, so a value saved that way
      // parses back to the same id.
      val photoId = Integer.parseInt(formSignature.formField.mobileValue)
      val photo = photoService?.find(photoId)
      if (photo != null) {
        val imageBitmap = FileUtil.byteArrayToBitmap(photo.imageBytes!!)
        formSignature.signaturePreviewLayout?.visibility = View.VISIBLE
        formSignature.signaturePreview?.setImageDrawable(BitmapDrawable(resources, imageBitmap))
      }
    } else if (attachmentId != null && sessionPreferences.baseUrl != null) {
      formSignature.signaturePreview?.let {
        // Loads the image scaled and center-cropped to 500 by 250 as ARGB_8888 without hardware
        // bitmaps, into the preview view when it exists.
        Glide.with(this)
            .load(NetworkUtil.formatUrl(sessionPreferences.baseUrl!!, API_ATTACHMENT, attachmentId))
            .override(500, 250)
            .centerCrop()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .disallowHardwareConfig()
            .into(it)
      }

      formSignature.signaturePreviewLayout?.visibility = View.VISIBLE
      Logger.d(TAG, "Downloading form signature, attachment = ${field.attachment!!.id}..")
    }
  }

  private fun bindFormPhotoListeners(formPhoto: FormPhoto) {
    formPhoto.takePhotoButton?.setOnClickListener(TakePhotoButtonListener(formPhoto))
  }

  private fun bindFormSignatureListeners(formSignature: FormSignature) {
    // An existing local signature id lets the button listener load its Photo, so a new signature
    // replaces that Photo's bytes instead of creating another Photo.
    var photoId: Int? = null
    if (!TextUtils.isEmpty(formSignature.formField.mobileValue)) {
      photoId = Integer.parseInt(formSignature.formField.mobileValue)
    }

    formSignature.takeSignatureButton?.setOnClickListener(TakeSignatureButtonListener(photoId, formSignature))

    formSignature.deleteSignatureButton?.let {
      it.setOnClickListener(DeleteSignatureButtonListener(formSignature, attachmentService!!))
    }
  }

  private fun bindFormBarcodeListener(barcode: FormBarcode) {
    // A touch listener rather than a click listener is used because only touches on the trailing
    // icon start a scan (see ScanBarcodeListener).
    barcode.scanInputAndButton.setOnTouchListener(ScanBarcodeListener(barcode))
  }

  /**
   * Creates the service lazily when it is still null, so callers get an instance even before
   * onCreate has run.
   */
  fun getPhotoService(): PhotoService {
    if (photoService == null) photoService = PhotoService()

    return photoService!!
  }

  /**
   * Starts a scan when a touch ends over the right-hand compound drawable. If the preferred
   * scanner app is missing, it offers a dialog that opens the store page for it instead.
   */
  private inner class ScanBarcodeListener(private val barcode: FormBarcode) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {

      if (event.action == MotionEvent.ACTION_UP) {
        // compoundDrawables[2] is the right drawable. For example, with right = 1000 and an
        // 80-pixel icon, a release at rawX 920 or more starts the scan.
        if (event.rawX >= barcode.scanInputAndButton.right - barcode.scanInputAndButton.compoundDrawables[2].bounds.width()) {

          if (DeviceManager.isPreferredBarCodeScannerInstalled(context!!)) {
            val intent = Intent("com.google.zxing.client.android.SCAN")
            intent.`package` = "com.google.zxing.client.android"
            // The widget is remembered before launching, so onActivityResult writes the scanned
            // value into it.
            lastFormBarcode = barcode
            this@FormDetailFragment.startActivityForResult(intent, SCAN_RESULT_CODE)
          } else {
            AlertManager.showOptionsDialog(context!!,
                this@FormDetailFragment.getString(R.string.toast_barcode_download_tittle),
                this@FormDetailFragment.getString(R.string.toast_barcode_download_notif),
                DialogInterface.OnClickListener { _, _ ->
                  try {
                    context!!.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.zxing.client.android")))
                  } catch (activityNotFoundException: ActivityNotFoundException) {
                    Logger.e(TAG, "Unable to open store for barcode scanner.", activityNotFoundException)
                  }
                }
            )
          }
          // Returns true to consume touches on the icon; any other touch returns false so the
          // field handles it normally.
          return true
        }
      }
      return false
    }
  }

  /**
   * Opens a full-window drawing dialog for one signature field and saves the drawing as a Photo.
   * The Photo for an existing signature id is looked up once, when the listener is created.
   */
  private inner class TakeSignatureButtonListener constructor(photoId: Int?, internal var formSignature: FormSignature) : View.OnClickListener {
    internal var photo: Photo? = null
    /**
     * Holds the activity's orientation from before the dialog opened; the dismiss listener
     * restores it.
     */
    private var previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    init {
      if (photoId != null) {
        photo = photoService!!.find(photoId)
      }
    }

    override fun onClick(v: View) {
      // A click can arrive while the fragment is detaching, and the dialog needs a live activity,
      // so the click is ignored then.
      if (!isAdded || activity == null || activity!!.isFinishing) {
        return
      }

      // keep a reference of this form signature widget, so that we can use it
      // when the signature is saved
      lastFormSignature = formSignature
      setOrientation()
      createSignatureDialog().apply {
        show()
        // resizeDialog runs after show(), so the new width and height apply to the window that is
        // displayed.
        resizeDialog(this)
      }
    }

    /**
     * Builds the dialog with save and cancel buttons, a clear icon and a back-key handler. It
     * cannot be dismissed by an outside touch, and the save button is enabled only while the
     * canvas holds a drawing.
     */
    private fun createSignatureDialog(): AlertDialog {
      val signatureLayout = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

      val signatureView = signatureLayout.inflate(R.layout.widget_form_signature_dialog, null)

      val signatureCanvas = signatureView.findViewById<SignatureView>(R.id.signature_canvas)

      val signatureDialogBuilder = AlertDialog.Builder(activity)
      signatureDialogBuilder.setPositiveButton(R.string.button_text_save, SignatureSaveListener(signatureCanvas))
      signatureDialogBuilder.setNegativeButton(R.string.button_cancel, SignatureCancelListener())
      signatureDialogBuilder.setOnKeyListener(SignatureKeyListener())

      (signatureView.findViewById<View>(R.id.clear_signature) as ImageView).setOnClickListener(ClearSignatureListener(signatureCanvas))

      return signatureDialogBuilder.setView(signatureView).create().apply {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setOnShowListener(SignatureShowListener(this))
        setOnDismissListener { activity?.requestedOrientation = previousOrientation }
        signatureCanvas.setOnDrawListener(SignatureDrawListener(this))
        signatureCanvas.setOnClearListener(SignatureClearListener(this))
        signatureCanvas.setOnCancelListener(SignatureCancelCallback(this))
      }
    }

    private inner class SignatureDrawListener(internal var signatureDialog: AlertDialog) : SignatureView.OnDrawListener {

      override fun onDraw(isDirty: Boolean) {
        // Follows the canvas's dirty state, so save is enabled exactly while something is drawn.
        signatureDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = isDirty
      }
    }

    private inner class SignatureClearListener(internal var signatureDialog: AlertDialog) : SignatureView.OnClearListener {

      override fun onClear() {
        signatureDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
      }
    }

    private inner class SignatureCancelCallback(internal var signatureDialog: AlertDialog) : SignatureView.OnCancelListener {

      override fun onCancel() {
        signatureDialog.cancel()
      }
    }

    private inner class SignatureCancelListener : DialogInterface.OnClickListener {

      override fun onClick(dialogInterface: DialogInterface, whichButton: Int) {
        dialogInterface.cancel()
      }
    }

    private inner class ClearSignatureListener(internal var signatureCanvas: SignatureView) : View.OnClickListener {

      override fun onClick(v: View) {
        signatureCanvas.clear()
      }
    }

    private inner class SignatureKeyListener : DialogInterface.OnKeyListener {

      override fun onKey(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Back cancels the dialog, because setCancelable(false) turns off the default back
        // handling. Returning false leaves the event unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          dialogInterface.cancel()
        }

        return false
      }
    }

    /**
     * Listener used to set the "save" button in the dialog disabled when no signature is drawn
     */
    private inner class SignatureShowListener(internal var signatureDialog: AlertDialog) : DialogInterface.OnShowListener {

      override fun onShow(dialogInterface: DialogInterface) {
        signatureDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
      }
    }

    private inner class SignatureSaveListener(internal var signatureCanvas: SignatureView) : DialogInterface.OnClickListener {

      override fun onClick(dialogInterface: DialogInterface, whichButton: Int) {

        // A blank canvas saves nothing, which also guards against the button if it was somehow
        // enabled.
        if (!signatureCanvas.isDirty()) {
          return
        }

        // Reuses the Photo loaded for an existing signature, so a re-signed field keeps its stored
        // Photo and only the bytes change.
        if (photo == null) {
          photo = Photo()
        }
        photo!!.imageBytes = signatureCanvas.getBytes()
        saveSignature(photo)
      }
    }

    /**
     * Fills the screen width. The height is the signature_height dimension on large screens and
     * the full screen on others.
     */
    private fun resizeDialog(signatureDialog: AlertDialog) {
      val layoutParams = WindowManager.LayoutParams()

      layoutParams.copyFrom(signatureDialog.window!!.attributes)
      layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT

      if (isLargeScreen(context)) {
        layoutParams.height = resources.getDimensionPixelSize(R.dimen.signature_height)
      } else {
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
      }

      signatureDialog.window!!.attributes = layoutParams
    }

    /**
     * Saves signature to persistent layer.
     */
    internal fun saveSignature(photo: Photo?) {
      Logger.d(TAG, "Saving form signature..")
      try {
        if (photoService != null) {
          photoService!!.save(photo!!)
        }
        val photoValue = photo?.id.toString()

        val field = formSignature.formField as FormField
        field.mobileValue = photoValue
        val attachment = TaskAttachment()

        attachment.fileName = photo?.id.toString()

        attachment.mimeType = FileUtil.MIME_TYPE_JPEG

        attachment.capturedDateTime = DateTimeUtil.getDateAndConvertToWebformatToDate()
        attachment.authorId = sessionPreferences.agentId
        attachment.tenantId = sessionPreferences.tenantId
        attachment.mobileFileName = "${photo?.id}.jpg"

        val location = sessionPreferences.getCurrentLocation()
        if (location != null) {
          attachment.capturedLocation = Address(location.latitude, location.longitude).also {
            it.accuracy = location.accuracy
            it.timestamp = Date(location.time)
          }
        } else {
          Logger.w(TAG, "No location was captured on saving of Signature for field ${field.label}")
        }

        // Uses lastFormSignature, which onClick set to this listener's widget just before the
        // dialog opened.
        lastFormSignature?.showAdditionalSignatureDetails(location != null, attachment, attachment.capturedLocation)

        field.attachment = attachment
        formSignature.toggleMissingFieldIndicatorDisplay(false)
        formSignature.updateFieldValue(photoValue)

        // associate attachment to field
        useCaseHandler.execute(addAttachmentToFormFieldUseCase, UseCaseRequest(field), SaveSignatureCallback())
      } catch (e: SQLException) {
        Logger.e(TAG, "Error saving form signature.", e)
      }

    }

    /**
     * Records the current orientation before forcing landscape on non-large screens, which gives a
     * wider drawing area. Large screens keep their orientation.
     */
    private fun setOrientation() {
      previousOrientation = requireActivity().requestedOrientation
      if (!isLargeScreen(context)) {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      }
    }

    private inner class SaveSignatureCallback : UseCaseCallback<UseCaseResponse<Void>> {
      override fun onSuccess(response: UseCaseResponse<Void>?) {
        Logger.d(TAG, "Form signature saved")
      }

      override fun onFailure(error: Exception) {
        Logger.e(TAG, "Error encountered while adding signature to form field.", error)
      }

    }

    internal fun isLargeScreen(context: Context?): Boolean {
      return context!!.resources.getBoolean(R.bool.device_is_large)
    }
  }

  @Subscribe
  fun onDeleteTaskAttachment(event: DeleteTaskAttachmentEvent) {
    getAttachmentUri(event.taskAttachment)
    val position = event.formFieldSequenceNo
    photoUris.remove(position)
  }

  @Subscribe
  fun onFormFieldValueChange(event: FormFieldValueChangeEvent) {
    when (event.type) {
      ChangeEventType.CALCULATION -> {
        event.update.run {
          if (identifier != null && value != null
              && calculationManager?.updateFieldValue(identifier, value) == true)
            adapter?.performCalculation()
        }
      }
      else -> {}
    }
  }


  /* region Inner Classes */

  private inner class TakePhotoButtonListener constructor(private val formPhoto: FormPhoto) : View.OnClickListener {

    override fun onClick(button: View) {
      takePhoto()
    }

    private fun takePhoto() {
      // Recorded before any permission prompt, so a later camera result attaches to this widget.
      lastFormPhoto = formPhoto

      val permissionMap = mutableListOf<String>()

      // Only add WRITE_EXTERNAL_STORAGE permission if Configured
      if (settingsDataSource.isSavePhotoToGallery && !permissionProvider!!.hasPermission(WRITE_EXTERNAL_STORAGE)) {
        permissionMap.add(WRITE_EXTERNAL_STORAGE)
      }

      // If we already got CAMERA permission, then just take a picture
      if (!permissionProvider!!.hasPermission(CAMERA)) {
       permissionMap.add(CAMERA)
      }

      val permissionArray = permissionMap.toTypedArray()

      // Captures straight away when nothing is missing. Otherwise it requests the missing
      // permissions, using the camera rationale when CAMERA is among them; for example, gallery
      // saving with both missing requests [WRITE_EXTERNAL_STORAGE, CAMERA] under
      // RC_PICTURE_CAMERA.
      if (permissionMap.isEmpty()) {
        cameraWrapper.startImageCapture(requireContext(), CAMERA_PIC_REQUEST, getString(R.string.file_provider_authority))
      } else {
        if (permissionMap.contains(CAMERA))
          requestPictureCamera(*permissionArray)
        else
          requestPictureWriteExternal(*permissionArray)
      }
    }

    private fun requestPictureCamera(vararg permission: String) {
      // The rationale string has a placeholder that is filled with the app name.
      permissionProvider!!.requestPermissions(
          String.format(getString(R.string.rationale_picture_camera), getString(R.string.app_name)),
          RC_PICTURE_CAMERA, *permission)
    }

    private fun requestPictureWriteExternal(vararg permissions: String) {
      permissionProvider!!.requestPermissions(
          getString(R.string.rationale_write_external_storage_attachment),
          RC_PICTURE_WRITE_EXTERNAL, *permissions)
    }
  }
  /* end region */


}
