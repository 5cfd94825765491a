package com.cynovio.holmes.presentation.refdatasearch

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.mpower.AppRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tenantserver.TenantServer

/** J17: searching the reference data the tenant server sent at login and returning the chosen value. */
@RunWith(RobolectricTestRunner::class)
class RefDataSearchActivityTest {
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
  fun listsProductsFromRefDataAndReturnsChosenValue() {
    AppRunner.login(server, seconds = 90)
    val field = FormField().apply { label = "Product"; templateFieldId = "tf-product"; fieldId = "tf-product" }
    val intent = RefDataSearchActivity.createIntent(RuntimeEnvironment.getApplication(), RefDataQuery("rc-name", field))
    val search = AppRunner.follow(AppRunner.start(intent), 3)

    val list = search.findViewById<RecyclerView>(R.id.recycler_view)
    list.measure(0, 0); list.layout(0, 0, 1000, 2000)
    val rows = (0 until list.adapter!!.itemCount).map {
      (list.findViewHolderForAdapterPosition(it) as RefDataSearchAdapter.ViewHolder).refDataValue.text.toString()
    }
    assertEquals(listOf("Modem", "Router", "Set-top box"), rows.sorted())

    (list.findViewHolderForAdapterPosition(rows.indexOf("Router")) as RefDataSearchAdapter.ViewHolder)
        .refDataValueResultLayout.performClick()
    assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
    val chosen = RefDataSearchActivity.getData(shadowOf(search).resultIntent)
    assertEquals("Router" to "rv-0-rc-name", chosen.value to chosen.id)
  }
}
