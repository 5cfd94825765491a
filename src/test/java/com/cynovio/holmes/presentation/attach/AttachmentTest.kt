package com.cynovio.holmes.presentation.attach

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.ImageWithBottomOverlayView
import com.cynovio.holmes.presentation.image.ImageViewerActivity
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import tenantserver.TenantServer
import java.io.File

/** J14: attaching a camera photo and a picked document to a downloaded task. */
@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
  private lateinit var server: TenantServer

  @Before
  fun startServer() {
    server = TenantServer.start(0)
  }

  @After
  fun stopServer() {
    AppRunner.close()
    server.stop()
  }


  /** The device has a camera app and a file picker. */
  private fun installDeviceApps() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
    val pm = shadowOf(app.packageManager)
    listOf(MediaStore.ACTION_IMAGE_CAPTURE to "camera", Intent.ACTION_GET_CONTENT to "files").forEach { (action, pkg) ->
      val component = ComponentName("com.example.$pkg", "com.example.$pkg.Main")
      pm.addActivityIfNotPresent(component)
      pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE)
        if (action == Intent.ACTION_GET_CONTENT) addDataType("*/*")
      })
    }
  }

  @Test
  fun photoAndDocumentAreAttachedToTheTask() {
    installDeviceApps()
    AppRunner.services += TaskDownloadService::class.java.name
    val list = AppRunner.follow(AppRunner.login(server, seconds = 60), 15)
    var row: View = AppRunner.views(list.window.decorView).first { it.id == R.id.txt_tasklist_task_number && (it as TextView).text.toString() == "FS-0001" }
    while (row.id != R.id.layout_tasklist_item_touch_area) row = row.parent as View
    row.performClick()
    val detail = AppRunner.follow(list, 5)
    assertEquals(TaskDetailActivity::class.java, detail.javaClass)

    detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(R.id.menuItem_taskDetail_photoCapture))
    val camera = shadowOf(detail).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
    val photo = File(RuntimeEnvironment.getApplication().filesDir, "shot.jpg")
    photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    // The camera app writes the picture to the file behind the content URI it was given.
    val app = RuntimeEnvironment.getApplication()
    listOfNotNull(app.filesDir, app.getExternalFilesDir(null), app.cacheDir).flatMap { it.walk().toList() }
        .first { it.isFile && it.name == output.lastPathSegment }.writeBytes(photo.readBytes())
    shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
    AppRunner.follow(detail, 2)

    // Tapping the photo opens it in the image viewer.
    val thumbnail = AppRunner.views(detail.window.decorView).filterIsInstance<ImageWithBottomOverlayView>().single().imageView!!
    thumbnail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    assertEquals(ImageViewerActivity::class.java.name, shadowOf(detail).peekNextStartedActivity()?.component?.className)
    shadowOf(detail).nextStartedActivity

    detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(R.id.menuItem_taskDetail_browseFile))
    val picker = shadowOf(detail).nextStartedActivityForResult
    val pdf = File(RuntimeEnvironment.getApplication().cacheDir, "manual.pdf").apply { writeText("%PDF-1.4 manual") }
    shadowOf(detail).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
    AppRunner.follow(detail, 2)

    val task = InjectionCore.getDaoFactory(detail)!!.taskDao!!.findByWebTaskId("task-1")!!
    val attachments = InjectionCore.getDaoFactory(detail)!!.taskAttachmentDao!!.getTaskAttachments(task.mobileTaskId)
    assertEquals(listOf("application/pdf", "image/jpeg"), attachments.mapNotNull { it.mimeType }.sorted())
    assertTrue(attachments.all { File(Uri.parse(it.mobileFileName).path!!).exists() })
    assertTrue(AppRunner.texts(detail).contains("manual.pdf"))
  }
}
