/*
 * Drives the search screen after a login with the task download. It checks which task numbers are
 * shown for a number query, a text query, a service group and a barcode scan result. Each step
 * changes the search and then inspects the screen's texts; find locates the SearchView in the view
 * tree.
 */
package com.cynovio.holmes.presentation.search

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import com.cynovio.holmes.R
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Searching the downloaded tasks by number, by text, by service group and by a scanned barcode. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  @Test
  fun findsTasksByNumberTextServiceGroupAndBarcode() {
    AppRunner.services += TaskDownloadService::class.java.name
    val list = AppRunner.follow(AppRunner.login(server, seconds = 60), 15)
    list.onOptionsItemSelected(RoboMenuItem(R.id.menuItem_home_search))
    val search = AppRunner.follow(list, 2)
    assertEquals(SearchActivity::class.java, search.javaClass)
    val searchView = find(search.window.decorView, SearchView::class.java)!!

    // With submit set to true, the query runs as if the user had pressed search; "0001" matches
    // only FS-0001.
    searchView.setQuery("0001", true)
    AppRunner.follow(search, 2)
    assertTrue(AppRunner.texts(search).contains("FS-0001"))
    assertTrue(!AppRunner.texts(search).contains("FS-0002"))

    // Text from the task's display text (its dispatch address, as the service type sets it).
    searchView.setQuery("Ayala", true)
    AppRunner.follow(search, 2)
    assertTrue(AppRunner.texts(search).contains("FS-0001"))
    assertTrue(!AppRunner.texts(search).contains("FS-0002"))

    // The close button clears the query, so the service group alone decides what is listed next.
    searchView.findViewById<View>(R.id.search_close_btn).performClick()
    val groups = search.findViewById<RecyclerView>(R.id.service_group_search_recycler_view)
    // The RecyclerView needs a size before it binds the row at position 0 that is clicked.
    groups.measure(0, 0); groups.layout(0, 0, 1000, 200)
    groups.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.flip_view_avatar).performClick()
    AppRunner.follow(search, 2)
    assertTrue(AppRunner.texts(search).containsAll(listOf("FS-0001", "FS-0002")))

    // Robolectric's package manager is told about a package with the scanner's name before the
    // scan item is chosen.
    shadowOf(search.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.zxing.client.android" })
    search.onOptionsItemSelected(RoboMenuItem(R.id.action_search_scan))
    val scan = shadowOf(search).nextStartedActivityForResult
    assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
    // Hands back RESULT_OK with SCAN_RESULT set to FS-0002, as the scanner would; the list then
    // narrows to FS-0002.
    shadowOf(search).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "FS-0002"))
    AppRunner.follow(search, 2)
    assertTrue(AppRunner.texts(search).contains("FS-0002"))
    assertTrue(!AppRunner.texts(search).contains("FS-0001"))
  }

  /**
   * Depth first: returns the view itself if it is a T, otherwise the first match among its
   * children in child order, or null for a leaf that does not match; the sequence stops at the
   * first hit.
   */
  private fun <T : View> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
    else -> null
  }
}
