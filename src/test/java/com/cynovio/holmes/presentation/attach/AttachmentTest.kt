/*
 * Robolectric tests for attachments on a task downloaded from the tenant test server.
 * installDeviceApps registers a camera and a file picker so the task screen's intents resolve.
 * takePhoto and pick then answer those intents as the device apps would: they write the file,
 * deliver RESULT_OK and let the screen settle. The results are checked in the attachment table
 * read through attachments(). The video test also uploads the task and compares what the server
 * received. The last test swaps in LegacyStorageRequest so the app's download request can be
 * replayed against the server.
 */
package com.cynovio.holmes.presentation.attach

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.support.v7.widget.Toolbar
import android.widget.AbsListView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.ImageWithBottomOverlayView
import com.cynovio.holmes.presentation.image.ImageViewerActivity
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.io.RandomAccessFile

/** Attaching photos, a video and documents to a downloaded task, uploading them with it, downloading the server's. */
@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server


  /** The device has a camera app and a file picker. */
  private fun installDeviceApps() {
    val app = RuntimeEnvironment.getApplication()
    // Permissions are granted up front so the camera, picker and recording paths are not stopped
    // by runtime permission prompts.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
    val pm = shadowOf(app.packageManager)
    // Image and video capture share one component; addActivityIfNotPresent keeps a single entry
    // for it and each pass adds another intent filter.
    listOf(MediaStore.ACTION_IMAGE_CAPTURE to "camera", MediaStore.ACTION_VIDEO_CAPTURE to "camera",
        Intent.ACTION_GET_CONTENT to "files").forEach { (action, pkg) ->
      val component = ComponentName("com.example.$pkg", "com.example.$pkg.Main")
      pm.addActivityIfNotPresent(component)
      pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE)
        // Only the file picker's filter gets a data type, so a GET_CONTENT intent with any MIME
        // type resolves to it.
        if (action == Intent.ACTION_GET_CONTENT) addDataType("*/*")
      })
    }
  }

  @Test
  fun photoAndDocumentAreAttachedToTheTask() {
    installDeviceApps()
    val detail = AppRunner.openDownloadedTask(server, "FS-0001")
    assertEquals(TaskDetailActivity::class.java, detail.javaClass)

    // Menu actions are invoked by item id through onMenuItemSelected, without showing the options
    // menu.
    detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(R.id.menuItem_taskDetail_photoCapture))
    val photo = takePhoto(detail)
    val app = RuntimeEnvironment.getApplication()

    // Tapping the photo opens it in the image viewer.
    val thumbnail = AppRunner.views(detail.window.decorView).filterIsInstance<ImageWithBottomOverlayView>().single().imageView!!
    thumbnail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    assertEquals(ImageViewerActivity::class.java.name, shadowOf(detail).peekNextStartedActivity()?.component?.className)
    // Removes the viewer's intent from the started-activity queue so the picker started next is
    // the one read in pick.
    shadowOf(detail).nextStartedActivity

    pick(detail, File(app.cacheDir, "manual.pdf").apply { writeText("%PDF-1.4 manual") })
    // A picked photo whose EXIF has GPS tags is attached with that position.
    val site = File(app.cacheDir, "site.jpg")
    // The new file starts from the camera photo's bytes so that it is a real JPEG whose EXIF tags
    // can be written.
    site.writeBytes(photo.readBytes())
    ExifInterface(site.path).apply {
      // Coordinates are degrees, minutes and seconds as rationals: 10 + 18/60 = 10.3 north, and
      // 123 + 54/60 = 123.9 east below.
      setAttribute(ExifInterface.TAG_GPS_LATITUDE, "10/1,18/1,0/1")
      setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
      setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "123/1,54/1,0/1")
      setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
      saveAttributes()
    }
    pick(detail, site)
    AppRunner.follow(detail, 1)

    val attachments = attachments(detail)
    // Three attachments are expected: the camera photo and site.jpg as JPEGs, and manual.pdf.
    assertEquals(listOf("application/pdf", "image/jpeg", "image/jpeg"), attachments.mapNotNull { it.mimeType }.sorted())
    val position = attachments.single { it.fileName == "site.jpg" }.capturedLocation!!
    assertEquals(10.3, position.latitude, 0.0001)
    assertEquals(123.9, position.longitude, 0.0001)
    // mobileFileName holds a URI string; its path must point to a file that exists on the device.
    assertTrue(attachments.all { File(Uri.parse(it.mobileFileName).path!!).exists() })
    assertTrue(AppRunner.texts(detail).contains("manual.pdf"))
  }

  /** Picks a file in the device's file picker and returns the texts the task screen then shows. */
  /** The camera app the detail screen started takes a picture and returns; gives the picture it wrote. */
  private fun takePhoto(detail: Activity): File {
    // Reads and removes the camera intent the screen started for a result; the assertion fails if
    // it is not an image capture.
    val camera = shadowOf(detail).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
    val photo = File(RuntimeEnvironment.getApplication().filesDir, "shot.jpg")
    // A 64×48 bitmap compressed as JPEG at quality 90 stands in for the picture the camera took.
    photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    // The camera app writes the picture to the file behind the content URI it was given.
    val app = RuntimeEnvironment.getApplication()
    // The file is found by the last segment of the EXTRA_OUTPUT URI in the app's files, external
    // files and cache folders; first fails the test if none matches.
    listOfNotNull(app.filesDir, app.getExternalFilesDir(null), app.cacheDir).flatMap { it.walk().toList() }
        .first { it.isFile && it.name == output.lastPathSegment }.writeBytes(photo.readBytes())
    // The result carries an empty Intent, as the photo is delivered through the output file and
    // not in the result data.
    shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
    AppRunner.follow(detail, 2)
    return photo
  }

  @Test
  fun remarkPhotoIsKeptPreviewedAndRemovedWithoutTheMessage() {
    installDeviceApps()
    val detail = AppRunner.openDownloadedTask(server, "FS-0001")
    detail.findViewById<Toolbar>(R.id.toolbar_taskDetail).menu.performIdentifierAction(R.id.menuItem_taskDetail_remarks, 0)
    AppRunner.follow(detail, 1)
    detail.findViewById<EditText>(R.id.ci_message).setText("Meter photo")
    detail.findViewById<View>(R.id.btn_remarks_take_photo).performClick()
    takePhoto(detail)
    // The resized picture stays where it was written, so the remark's preview shows it.
    val preview = detail.findViewById<ImageWithBottomOverlayView>(R.id.remarksPreview_image_with_bottom_overlay)
    // A non-null drawable shows that the preview loaded the resized picture.
    assertNotNull(preview.imageView!!.drawable)
    // Deleting the photo leaves the typed message.
    detail.findViewById<View>(R.id.remarks_picture_delete).performClick()
    AppRunner.follow(detail, 1)
    assertEquals("Meter photo", detail.findViewById<EditText>(R.id.ci_message).text.toString())
    // The add button stays enabled because the typed message is kept after the photo is removed.
    assertTrue(detail.findViewById<View>(R.id.add_remarks_button).isEnabled)
  }

  private fun pick(detail: Activity, file: File): List<String> {
    detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(R.id.menuItem_taskDetail_browseFile))
    val picker = shadowOf(detail).nextStartedActivityForResult
    // The picker result hands back a file: URI built from the local file.
    shadowOf(detail).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    AppRunner.follow(detail, 1)
    // The texts returned include any refusal message the screen shows for the picked file.
    return AppRunner.texts(detail)
  }

  /**
   * The task is looked up by its web id "task-1" to get the mobile id its attachments are stored
   * under; the !! fails the test if it was not downloaded.
   */
  private fun attachments(detail: Activity) = InjectionCore.getDaoFactory(detail)!!.let { daos ->
    daos.taskAttachmentDao!!.getTaskAttachments(daos.taskDao!!.findByWebTaskId("task-1")!!.mobileTaskId)
  }

  @Test
  fun recordedVideoIsTranscodedAttachedAndUploadedWithTheTask() {
    installDeviceApps()
    val detail = AppRunner.openDownloadedTask(server, "FS-0001")
    // The camera app records into the public movies folder and gives back the video's media-store entry.
    val clip = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4")
    clip.parentFile!!.mkdirs()
    // 200,000 bytes cycling through the values 0 to 250 give a recording whose content can be
    // compared byte for byte.
    clip.writeBytes(ByteArray(200_000) { (it % 251).toByte() })
    // A provider for the media-store authority answers every query with one row whose DATA column
    // is the clip's path, so the returned content URI resolves to the clip.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
      init { attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = MediaStore.AUTHORITY }) }
      override fun onCreate() = true
      override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
          MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(clip.path)) }
      override fun getType(uri: Uri) = "video/mp4"
      override fun insert(uri: Uri, values: ContentValues?): Uri? = null
      override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
      override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    })

    detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(R.id.menuItem_taskDetail_videoRecord))
    val camera = shadowOf(detail).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.action)
    shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK,
        Intent().setData(Uri.parse("content://media/external/video/media/7")))
    AppRunner.follow(detail, 3)

    // The recording shows while it is transcoded, then the transcoded file takes its place. The transcoder
    // stand-in re-encodes nothing: the transcoded file is a copy of the recording.
    assertEquals(1, detail.findViewById<AbsListView>(R.id.gridview).adapter.count)
    val video = attachments(detail).single { "/Transcoded/" in it.mobileFileName!! }
    assertEquals("video/mp4", video.mimeType)
    assertArrayEquals(clip.readBytes(), File(Uri.parse(video.mobileFileName).path!!).readBytes())

    AppRunner.services += TaskUploadService::class.java.name
    // The task's action is triggered through a menu item whose id is the hash code of the action
    // name "Start".
    detail.findViewById<Toolbar>(R.id.toolbar_taskDetail).menu.performIdentifierAction("Start".hashCode(), 0)
    AppRunner.follow(detail, 10)
    // single fails unless exactly one task action reached the server.
    val sent = server.taskActions.single().getAsJsonObject("task").getAsJsonArray("attachments")
    assertTrue(sent.toString(), sent.any { it.asJsonObject.get("fileName").asString == "clip.mp4" })
    // The server must hold the same bytes as the recording under the file name clip.mp4.
    assertArrayEquals(clip.readBytes(), server.attachment("clip.mp4"))
  }

  @Test
  fun documentsOfRefusedTypeTooLargeOrAlreadyAttachedAreRefused() {
    installDeviceApps()
    val detail = AppRunner.openDownloadedTask(server, "FS-0001")
    val dir = RuntimeEnvironment.getApplication().cacheDir
    val pdf = File(dir, "manual.pdf").apply { writeText("%PDF-1.4 manual") }
    pick(detail, pdf)
    // Picking the same PDF a second time is refused as a duplicate.
    assertTrue(pick(detail, pdf).contains("This file is already attached."))
    assertTrue(pick(detail, File(dir, "notes.txt").apply { writeText("notes") }).contains("Files of type txt are not supported."))
    // The tenant allows 50 MB of attachments per task in total.
    val big = File(dir, "big.pdf").also { RandomAccessFile(it, "rw").use { f -> f.setLength(52_428_801) } }
    assertTrue(pick(detail, big).contains("The attachments are too large in total."))
    // A refused file leaves the running total as it was, so a second one of that size is refused too.
    val big2 = File(dir, "big2.pdf").also { RandomAccessFile(it, "rw").use { f -> f.setLength(52_428_801) } }
    assertTrue(pick(detail, big2).contains("The attachments are too large in total."))
    // After all the refusals, only the first PDF is stored for the task.
    assertEquals(listOf("manual.pdf"), attachments(detail).map { it.fileName })
  }

  /**
   * The device's download requests for an app that targets SDK 28 (legacy storage): a public folder of any name is
   * made as asked. Robolectric's own allows only the standard folders, as for apps that target SDK 29 or later.
   */
  @Implements(DownloadManager.Request::class)
  class LegacyStorageRequest : ShadowDownloadManager.ShadowRequest() {
    /**
     * Robolectric injects the DownloadManager.Request being shadowed, so the destination is set on
     * the app's own request.
     */
    @RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    public override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
      val dir = Environment.getExternalStoragePublicDirectory(dirType).apply { mkdirs() }
      return request.setDestinationUri(Uri.fromFile(File(dir, subPath)))
    }
  }

  @Test
  @Config(shadows = [LegacyStorageRequest::class])
  fun serverDocumentIsDownloadedWithTheSessionCookie() {
    installDeviceApps()
    val detail = AppRunner.openDownloadedTask(server, "FS-0002")
    assertTrue(AppRunner.texts(detail).contains("wiring.pdf"))
    // Only the visible download button is pressed; single fails if there is none or more than one.
    AppRunner.views(detail.window.decorView).single { it.id == R.id.download_doc && it.isShown }.performClick()

    // The system's download manager fetches the request the app enqueued, with the headers it set.
    val downloads = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java))
    // Request ids in 0..requestCount, both ends included, are tried; ids with no request are
    // dropped and exactly one request must remain.
    val request = shadowOf((0L..downloads.requestCount).mapNotNull { downloads.getRequest(it) }.single())
    assertEquals("${server.url()}/api/attachment/501", request.uri.toString())
    val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
    // The headers the app set on the request are copied onto a real connection, so the 200
    // response shows they carry the session the server accepts.
    request.requestHeaders.forEach { connection.addRequestProperty(it.first, it.second) }
    assertEquals(200, connection.responseCode)
    assertEquals("%PDF-1.4 wiring", connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
  }
}
