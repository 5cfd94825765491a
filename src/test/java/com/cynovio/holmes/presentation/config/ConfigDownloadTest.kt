/*
 * Runs the app under Robolectric against the rule's tenant server and checks the configuration
 * download that follows login. The tests cover which reference-data requests go out, what ends up
 * in the tenant's reference-data table, how a service type's display references are stored, and
 * the error shown when location is off. Each test logs in through AppRunner, then inspects the
 * server's recorded request lines, the local DAOs or the screen the login ends on.
 */
package com.cynovio.holmes.presentation.config

import android.location.LocationManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.AppRunner
import com.cynovio.mpower.TenantServerRule
import com.google.gson.Gson
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** The configuration download after login, its reference-data paths, a second start and the device checks. */
@RunWith(RobolectricTestRunner::class)
class ConfigDownloadTest {
  @get:Rule
  val running = TenantServerRule()
  /**
   * A getter rather than a stored value, so the server is read from the rule on each use and not
   * once at construction, before the rule has run.
   */
  private val server get() = running.server
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * Reads every stored value of tenant-1's reference-data table, drops null values and sorts them,
   * so the six expected values compare as one plain list whatever the row order.
   */
  private fun refDataValues() = RefDataOrmLiteDaoFactory.getInstance(app, "tenant-1").refDataValueDao.findAll().mapNotNull { it.value }.sorted()

  @Test
  fun secondStartWithNothingNewKeepsTheDownloadedData() {
    assertEquals(TaskListActivity::class.java, AppRunner.login(server, seconds = 60).javaClass)
    assertEquals(listOf("Modem", "P100", "P200", "P300", "Router", "Set-top box"), refDataValues())
    AppRunner.close()
    // Clearing the recorded requests makes the assertions below see only what the second login
    // sent.
    server.requests.clear()

    assertEquals(TaskListActivity::class.java, AppRunner.login(server, seconds = 60).javaClass)
    // On the second start only the remaining-values request goes out; no other ref-data sync
    // endpoint is asked for, and the same six values stay stored.
    assertTrue(server.requests.contains("GET /api/sync/ref-data-value/remaining"))
    assertFalse(server.requests.any { it.startsWith("GET /api/sync/ref-data-") && !it.endsWith("/remaining") })
    assertEquals(listOf("Modem", "P100", "P200", "P300", "Router", "Set-top box"), refDataValues())
  }

  @Test
  fun serviceTypeWithAReferenceWithoutSeparatorAndNoTemplatesIsSaved() {
    AppRunner.login(server, seconds = 60)
    // Each !! fails the test at once if the DAO factory or its service-type DAO is missing.
    val types = InjectionCore.getDaoFactory(app)!!.serviceTypeDao!!
    // The first reference has no separator, so it is left out; the stored type comes again without templates.
    val type = Gson().fromJson("""{"id":"st-install","name":"Installation","mobileAndMaps":[
        {"field":"Street","separator":"","sequence":1},{"field":"City","separator":",","sequence":2}]}""", ServiceType::class.java)
    types.save(type)
    val saved = types.find("st-install")!!
    // Two references go in and one is kept. Street, with an empty separator, is dropped, so the id
    // list is ["City"] and the separator list is [","], each stored as a JSON string.
    assertEquals("[\"City\"]", saved.taskDisplayReferenceFieldIdsString)
    assertEquals("[\",\"]", saved.taskDisplayReferenceSeparatorsString)
  }

  @Test
  fun aboveTheThresholdTheReferenceDataDumpFillsItsDatabase() {
    // On a device /data/data/<package> is the app's data folder; the build points /data (ANDROID_DATA) at a folder
    // of its own, where this link stands for it.
    val link = File(Environment.getDataDirectory(), "data/${app.packageName}").toPath()
    Files.createDirectories(link.parent)
    // The old link is removed first because createSymbolicLink throws if the path already exists,
    // for example when an earlier test in the same folder left one.
    Files.deleteIfExists(link)
    Files.createSymbolicLink(link, app.dataDir.toPath())
    val list = AppRunner.login(server, seconds = 60) {
      // The app's remote config defaults, with a dump threshold below the server's six values.
      FirebaseRemoteConfig.getInstance().setDefaults(AppRunner.remoteConfigDefaults() + ("reference_data_value_dump_threshold" to 5))
    }

    assertEquals(TaskListActivity::class.java, list.javaClass)
    // With a threshold of 5 against six values, the dump endpoint is requested and the per-value
    // endpoint is not, yet the stored values are the same six.
    assertTrue(server.requests.contains("GET /api/sync/ref-data/dump"))
    assertFalse(server.requests.contains("GET /api/sync/ref-data-value"))
    assertEquals(listOf("Modem", "P100", "P200", "P300", "Router", "Set-top box"), refDataValues())
  }

  @Test
  fun gpsRequiredByTheTenantButOffShowsTheDeviceSettingsError() {
    // Turns the GPS provider off in Robolectric's shadow LocationManager before login, so the
    // check runs with location disabled.
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)

    val screen = AppRunner.login(server, seconds = 60)

    // The login stops on the download screen instead of reaching the task list; the error text's
    // parent is the container whose visibility is checked.
    assertEquals(ConfigDownloadActivity::class.java, screen.javaClass)
    val message = screen.findViewById<TextView>(R.id.error_message)
    assertEquals(app.getString(R.string.error_msg_config_download_location_disabled), message.text.toString())
    assertEquals(View.VISIBLE, (message.parent as View).visibility)
  }
}
