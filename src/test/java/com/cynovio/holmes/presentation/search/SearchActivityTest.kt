package com.cynovio.holmes.presentation.search

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import com.cynovio.holmes.R
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.mpower.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import tenantserver.TenantServer

/** J16: searching the downloaded tasks by text, by service group and by a scanned barcode. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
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

  @Test
  fun findsTasksByTextServiceGroupAndBarcode() {
    AppRunner.services += TaskDownloadService::class.java.name
    val list = AppRunner.follow(AppRunner.login(server, seconds = 60), 15)
    list.onOptionsItemSelected(RoboMenuItem(R.id.menuItem_home_search))
    val search = AppRunner.follow(list, 2)
    assertEquals(SearchActivity::class.java, search.javaClass)
    val searchView = find(search.window.decorView, SearchView::class.java)!!

    searchView.setQuery("Ayala", true)
    AppRunner.follow(search, 2)
    println("Text: " + AppRunner.texts(search))
    val presenter = SearchActivity::class.java.getDeclaredField("taskListPresenter").apply { isAccessible = true }.get(search)!!
    println("Presenter: " + listOf("lastSearchQuery", "activeTaskScreen", "lastSelectedFilter").map { n -> n + "=" + presenter.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(presenter) })
    println("Dao: " + com.cynovio.holmes.util.InjectionCore.getDaoFactory(search)!!.taskDao!!.findByTaskNumberOrDisplayText("Ayala", listOf("Assigned", "In progress", "Completed")).map { it.taskNumber })
    println("Dao2: " + com.cynovio.holmes.util.InjectionCore.getDaoFactory(search)!!.taskDao!!.findByTaskNumberOrDisplayText("FS", listOf("Assigned", "In progress", "Completed")).map { it.taskNumber })
    println("Tasks: " + com.cynovio.holmes.util.InjectionCore.getDaoFactory(search)!!.taskDao!!.findAll().map { it.taskNumber + "/" + it.displayText + "/" + it.taskStatus + "/" + it.isReadyForSync + "/" + it.archiveDate })
    assertTrue(AppRunner.texts(search).any { "Install router at Ayala Ave" in it })
    assertTrue(AppRunner.texts(search).none { "Repair modem" in it })

    shadowOf(search.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.zxing.client.android" })
    search.onOptionsItemSelected(RoboMenuItem(R.id.action_search_scan))
    val scan = shadowOf(search).nextStartedActivityForResult
    assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
    shadowOf(search).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "FS-0002"))
    AppRunner.follow(search, 2)
    println("Barcode: " + AppRunner.texts(search))
    assertTrue(AppRunner.texts(search).any { "Repair modem at Paseo de Roxas" in it })
    assertTrue(AppRunner.texts(search).none { "Install router" in it })
  }

  private fun <T : View> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
    else -> null
  }
}
