/*
 * Goes from the task list's create button through a new Survey task to its form. It then posts the
 * Product field's load-more event, which opens reference-data search, and checks the values
 * offered and the one returned. The search screen is run from the intent the form started, and its
 * result is handed back to the form through Robolectric's receiveResult.
 */
package com.cynovio.holmes.presentation.refdatasearch

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.ui.widget.util.RefDataLoadMoreEvent
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Searching the reference data the tenant server sent at login and returning the chosen value. */
@RunWith(RobolectricTestRunner::class)
class RefDataSearchActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  @Test
  fun valueChosenFromLoadMoreIsReturnedToTheFormField() {
    val list = AppRunner.login(server, seconds = 60)
    list.findViewById<View>(R.id.btn_tasklist_create).performClick()
    val types = AppRunner.follow(list, 3)
    (AppRunner.views(types.window.decorView).first { it is TextView && it.text.toString() == "Survey" }.parent as View).performClick()
    val detail = AppRunner.follow(types, 5)
    detail.findViewById<View>(R.id.header_container).performClick()
    val form = AppRunner.follow(detail, 5)
    // What the "load more" row of the Product field's drop-down posts when tapped.
    EventBusFactory.getInstance().eventBus.post(RefDataLoadMoreEvent("tfProduct", "Product"))
    // The form answers the event by starting the search for a result; that intent is run below and
    // later matched by receiveResult.
    val started = shadowOf(form).nextStartedActivityForResult
    val search = AppRunner.follow(AppRunner.start(started.intent), 3)
    // A 2000-high layout gives room to bind every row, so each adapter position has a view holder.
    val rows = search.findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    val holders = (0 until rows.adapter!!.itemCount).map { rows.findViewHolderForAdapterPosition(it) as RefDataSearchAdapter.ViewHolder }
    // Three values are offered for Product, sorted before comparison.
    assertEquals(listOf("Modem", "Router", "Set-top box"), holders.map { it.refDataValue.text.toString() }.sorted())
    val router = holders.first { it.refDataValue.text.toString() == "Router" }
    router.refDataValueResultLayout.performClick()
    // Passes the search screen's result code and intent back to the form as its activity result,
    // after which the form shows Router.
    shadowOf(form).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
    AppRunner.follow(form, 1)
    assertTrue(AppRunner.texts(form).contains("Router"))
  }

}
