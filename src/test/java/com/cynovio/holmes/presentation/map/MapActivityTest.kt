/*
 * Checks that the downloaded tasks appear as markers on the map screen and that a marker's action
 * mode can open or start its task. The test first chooses a service group on the search screen,
 * then reaches the map through the Notifications screen's toolbar menu. The map's markers, click
 * listener and action-mode callback are private, so field reads them by reflection. pick replays a
 * tap on FS-0001's marker, chooses a menu item and returns the screen that follows.
 */
package com.cynovio.holmes.presentation.map

import android.Manifest
import android.app.Activity
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.notification.NotificationActivity
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** The downloaded tasks as markers on the map, opened from the app menu's Map item and from a marker. */
@RunWith(RobolectricTestRunner::class)
class MapActivityTest {
  @get:Rule
  val running = TenantServerRule()
  private val server get() = running.server

  /**
   * Reads a declared field by reflection, private ones included. The type must be the class that
   * declares the name, because getDeclaredField does not search superclasses and throws
   * NoSuchFieldException otherwise.
   */
  private fun field(owner: Any, type: Class<*>, name: String): Any? =
      type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

  @Test
  fun tasksAreMarkedOnTheMapAndAMarkerOpensOrStartsItsTask() {
    // Grants fine location to the app in Robolectric before the map screen is reached.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    AppRunner.services += TaskDownloadService::class.java.name
    val list = AppRunner.follow(AppRunner.login(server, seconds = 60), 15)
    // The map shows the tasks of the service group last chosen (here on the search screen).
    list.onOptionsItemSelected(RoboMenuItem(R.id.menuItem_home_search))
    val search = AppRunner.follow(list, 2)
    val groups = search.findViewById<RecyclerView>(R.id.service_group_search_recycler_view)
    // measure and layout give the RecyclerView a size so it binds its first row; without them
    // findViewHolderForAdapterPosition returns null.
    groups.measure(0, 0); groups.layout(0, 0, 1000, 200)
    groups.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.flip_view_avatar).performClick()
    AppRunner.follow(search, 2)
    // The app menu of a screen such as Notifications shows the Map item (tenant and user have maps enabled).
    val notifications = AppRunner.drawer(list, R.id.nav_notification, 2)
    assertEquals(NotificationActivity::class.java, notifications.javaClass)
    val menu = AppRunner.views(notifications.window.decorView).filterIsInstance<Toolbar>().single().menu
    assertTrue(menu.findItem(R.id.action_task_map).isVisible)
    menu.performIdentifierAction(R.id.action_task_map, 0)
    val map = AppRunner.follow(notifications, 3)
    assertEquals(MapActivity::class.java, map.javaClass)

    val fragment = (map as AppCompatActivity).supportFragmentManager.findFragmentByTag(MapActivity.MAP_FRAGMENT) as MapFragment
    // markerTaskMap maps a marker id to its task; both downloaded tasks must have an entry.
    val tasks = fragment.markerTaskMap!!
    assertEquals(listOf("FS-0001", "FS-0002"), tasks.values.map { it.taskNumber }.sorted())

    val googleMap = field(fragment, MapFragment::class.java, "map") as GoogleMap
    /** Taps FS-0001's marker and picks an item of the action mode it opens. */
    fun pick(itemId: Int): Activity {
      @Suppress("UNCHECKED_CAST")
      val markers = field(googleMap, GoogleMap::class.java, "markers") as List<Marker>
      // The marker is picked through markerTaskMap by its id, so the tap lands on FS-0001 whatever
      // the marker order.
      val marker = markers.first { fragment.markerTaskMap!![it.id]?.taskNumber == "FS-0001" }
      val listener = field(googleMap, GoogleMap::class.java, "onMarkerClickListener")!!
      (listener as GoogleMap.OnMarkerClickListener).onMarkerClick(marker)
      AppRunner.follow(map, 1)
      // The listener keeps the action-mode callback it used last, and that callback keeps its
      // ActionMode, whose menu holds the view and start items.
      val callback = field(listener, listener.javaClass, "lastActionModeCallback")!!
      val mode = field(callback, callback.javaClass, "actionMode") as android.view.ActionMode
      mode.menu.performIdentifierAction(itemId, 0)
      return AppRunner.follow(map, 3)
    }
    val detail = pick(R.id.view_task)
    assertEquals(TaskDetailActivity::class.java, detail.javaClass)
    // The detail screen receives the task's mobile id in EXTRA_TASK_ID; a default of -1 makes a
    // missing extra fail the comparison.
    assertEquals(tasks.values.first { it.taskNumber == "FS-0001" }.mobileTaskId, detail.intent.getIntExtra("com.cynovio.holmes.EXTRA_TASK_ID", -1))

    // Start performs the screen's Start action before the task opens.
    AppRunner.back(detail, 2)
    // Going back from the detail returns to the map, so pick can tap the same marker again.
    val started = pick(R.id.start_task)
    assertEquals(TaskDetailActivity::class.java, started.javaClass)
    val task = InjectionCore.getDaoFactory(RuntimeEnvironment.getApplication())!!.taskDao!!.findByWebTaskId("task-1")!!
    // The start action has changed the stored task's status, not just the screen.
    assertEquals("In progress", task.taskStatus)
  }
}
