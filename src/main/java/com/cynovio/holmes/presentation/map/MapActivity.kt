/*
 * Hosts one container that switches between a map screen and a filter screen, and both are handed
 * the same TaskMapFilter object that the activity holds. onCreate builds both fragments once and
 * shows the map first. showFilterFragment fills the shared filter with option values before
 * swapping the filter screen in, and showMapFragment passes the same filter back to the map.
 * Because both fragments get one object, changes made to it through either fragment are seen by
 * the other, unless setTaskMapFilter puts a new object in place.
 */
package com.cynovio.holmes.presentation.map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.presentation.TaskBaseActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.service.ServiceTypeService

import java.sql.SQLException

class MapActivity : TaskBaseActivity() {
    /**
     * Both fragments are created in onCreate and reused on every swap, so the show methods, which
     * assert non-null, must not run before onCreate.
     */
    private var mapFilterFragment: MapFilterFragment? = null
    private var mapFragment: MapFragment? = null

    /**
     * populateOtherFilters only appends to this filter's lists, so option values build up across
     * repeated visits to the filter screen.
     */
    private var taskMapFilter = TaskMapFilter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        mapFilterFragment = MapFilterFragment()
        mapFragment = MapFragment()
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // The map screen uses replace without addToBackStack, so no back stack entry is added.
        showMapFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // This assumes the superclass menu contains action_task_map; if findItem returns null, the
        // next line throws.
        val menuItem = menu.findItem(R.id.action_task_map)
        menuItem.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId
        if (R.id.action_messaging == id) {
            Logger.i(TAG, "Page navigation: Map > Contacts")
            val myIntent = Intent(context, MessagingContactsActivity::class.java)
            context.startActivity(myIntent)
        } else if (R.id.online == id) {
            item.isChecked = true
        } else if (R.id.offline == id) {
            item.isChecked = true
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun showFilterFragment(taskStatuses: List<TaskStatus>, taskList: List<Task>) {
        title = context.resources.getString(R.string.title_filer)
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        // Options are collected before the fragment receives the filter, so it sees the filled
        // lists.
        populateOtherFilters(taskList)
        mapFilterFragment!!.setTaskStatuses(taskStatuses)
        mapFilterFragment!!.setTaskMapFilter(taskMapFilter)
        // replace swaps out whichever fragment is in map_container, and the tag lets it be found
        // with findFragmentByTag.
        transaction.replace(R.id.map_container, mapFilterFragment!!, MAP_FILTER_FRAGMENT)
        transaction.commit()
    }

    fun showMapFragment() {
        title = context.resources.getString(R.string.title_map)
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        mapFragment!!.setTaskMapFilter(taskMapFilter)
        transaction.replace(R.id.map_container, mapFragment!!, MAP_FRAGMENT)
        transaction.commit()
    }

    // Collects the service types of the current group and the zip codes, provinces and cities of the tasks as filter options
    private fun populateOtherFilters(taskList: List<Task>) {
        try {
            val typeService: ServiceTypeService = serviceTypeService!!
            val sessionPreferences = sessionPreferences!!
            val serviceTypeList = typeService.getServiceTypes(sessionPreferences.serviceGroupId!!)
            for (type in serviceTypeList) {
                // Names already present are skipped, so repeated calls add each service type once;
                // serviceTypes must be non-null.
                if (!taskMapFilter.serviceTypes!!.contains(type.name)) {
                    taskMapFilter.serviceTypes!!.add(type.name!!)
                }
            }
            for (task in taskList) {
                val address = task.dispatchAddress
                if (address != null) {
                    // Null or empty values are skipped. The safe call treats a null list as not
                    // containing the value, but the add then asserts non-null, so each list must
                    // exist. For example, two tasks sharing one zip code add it only once.
                    if (TextUtils.isEmpty(address.zipCode).not() && taskMapFilter.zipCodeList?.contains(address.zipCode) != true) {
                        taskMapFilter.zipCodeList!!.add(address.zipCode!!)
                    }
                    if (TextUtils.isEmpty(address.province).not() && taskMapFilter.provinceList?.contains(address.province) != true) {
                        taskMapFilter.provinceList!!.add(address.province!!)
                    }
                    if (TextUtils.isEmpty(address.city).not() && taskMapFilter.townCityList?.contains(address.city) != true) {
                        taskMapFilter.townCityList!!.add(address.city!!)
                    }
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, e.messageOrClassname(), e)
        }
        // This runs after every population, even a failed one, so showing the filter screen always
        // marks the filter as not applied.
        taskMapFilter.isApplyMapFilter = false
    }

    /**
     * Fragments keep the object they already hold until the next show call passes them this one.
     */
    fun setTaskMapFilter(taskMapFilter: TaskMapFilter) {
        this.taskMapFilter = taskMapFilter
    }

    companion object {
        private val TAG = "MapActivity"
        val EXTRA_TASK_ID = "com.cynovio.holmes.EXTRA_TASK_ID"
        val EXTRA_TASK_FILTER = "com.cynovio.holmes.EXTRA_TASK_FILTER"
        val MAP_FILTER_FRAGMENT = "com.cynovio.holmes.MAP_FILTER_FRAGMENT"
        val MAP_FRAGMENT = "com.cynovio.holmes.MAP_FRAGMENT"

        fun getDefaultIntent(context: Context): Intent {
            return Intent(context, MapActivity::class.java)
        }

        /**
         * The filter string goes under EXTRA_TASK_FILTER, and getDefaultIntent leaves it out.
         */
        fun getIntent(context: Context, filter: String): Intent {
            val intent = Intent(context, MapActivity::class.java)
            intent.putExtra(EXTRA_TASK_FILTER, filter)
            return intent
        }
    }
}
