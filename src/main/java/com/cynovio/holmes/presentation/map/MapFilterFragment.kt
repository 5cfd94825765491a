/*
 * Builds a screen for narrowing down which tasks the map shows, and writes every user choice
 * straight into a TaskMapFilter object that the caller hands in. The caller must call
 * setTaskStatuses and setTaskMapFilter before the view is created, because the status rows and the
 * starting date come from them. onCreateView builds the widgets once; onResume then syncs the
 * checkboxes and refills the spinners from the filter's lists. Clicks, spinner picks and the date
 * picker change the shared filter in place. The done item marks the filter as applied and passes
 * it to MapActivity, while the clear item resets both the filter and the widgets.
 */
package com.cynovio.holmes.presentation.map

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.ResourceUtil
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.util.DateTimeUtil

import java.text.ParseException
import java.util.Calendar
import java.util.Date

class MapFilterFragment : BaseFragment() {
    /**
     * Cached root view, so a fragment coming back from the back stack gets the same widgets and
     * filter rows again instead of being rebuilt.
     */
    private var mapFilterView: View? = null
    private var taskStatuses: List<TaskStatus>? = null
    private var dueDateLinearLayoout: LinearLayout? = null
    private var earlierDateCheckBox: CheckBox? = null
    /**
     * Holds one inflated row per task status; each row's checkbox tag is the status label, which
     * is used to match rows to the filter.
     */
    private var verticalStatusLinearLayout: LinearLayout? = null
    /**
     * The filter being edited, held by reference, so every change made here is seen by whoever
     * passed it in.
     */
    private var taskMapFilter: TaskMapFilter? = null
    private var serviceTypeSpinner: Spinner? = null
    private var citySpinner: Spinner? = null
    private var provinceSpinner: Spinner? = null
    private var zipCodeSpinner: Spinner? = null


    /**
     * Shows the chosen due date; an empty text is what later disables the earlier-date checkbox.
     */
    private var mapDateLabel: TextView? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Widget setup runs only on the first call; later calls return the cached view, and
        // onResume takes care of refreshing its state.
        if (mapFilterView == null) {
            mapFilterView = inflater.inflate(R.layout.fragment_map_filter, container, false)
            // Runs before the spinner setup and overwrites the filter's dueDate with the current
            // time every time the view is first built.
            initializeDueDateIfVisible()
            initializeOtherFilter()
            initializeStatusFilter(inflater)
        }

        Logger.i(TAG, "Create fragment = Map Filter")

        return mapFilterView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the filter on every resume, since the activity may have changed it while this
        // screen was off screen.
        updateCheckboxStatuses()
        updateItemsToSpinner()

        Logger.i(TAG, "Resume fragment = Map Filter")
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any item that reaches this method closes the screen. The clear and done items return
        // true from their own click listeners, which consumes the click before it gets here.
        fragmentManager?.popBackStack()
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Expects the menu to already contain these ids; findItem returns null for a missing id,
        // and the next call would then throw.
        menu!!.findItem(R.id.action_map_access_mode).setVisible(false)
        menu.findItem(R.id.action_messaging).setVisible(false)
        menu.findItem(R.id.action_investigate_dashboard).setVisible(false)

        val clearAllFilterMenuItem = menu.findItem(R.id.action_clear_all)
        clearAllFilterMenuItem.isVisible = true
        clearAllFilterMenuItem.setOnMenuItemClickListener(ClearAllFilterItemListener())

        val filterMapMenuItem = menu.findItem(R.id.filter_map_done)
        filterMapMenuItem.isVisible = true
        filterMapMenuItem.setOnMenuItemClickListener(FilterMapMenuItemListener())
    }

    private fun initializeStatusFilter(inflater: LayoutInflater) {
        verticalStatusLinearLayout = mapFilterView!!.findViewById(R.id.status_layout)
        verticalStatusLinearLayout!!.removeAllViews()

        // Throws if setTaskStatuses was not called first. Each status becomes one row showing its
        // map icon, its label and a checkbox.
        for (taskStatus in taskStatuses!!) {
            val taskStatusView = inflater.inflate(R.layout.status_map_filter, verticalStatusLinearLayout, false) as LinearLayout

            val markerIcon = taskStatusView.findViewById<ImageView>(R.id.status_item_icon)
            markerIcon.setImageResource(ResourceUtil.getDrawableResId(context!!, taskStatus.androidMapIcon!!))

            val statusFilterTitle = taskStatusView.findViewById<TextView>(R.id.status_filter_title)
            statusFilterTitle.text = taskStatus.label

            val statusCheckBox = taskStatusView.findViewById<CheckBox>(R.id.checkbox_status)
            // The tag lets updateCheckboxStatuses find the label again without keeping a list of
            // the checkboxes.
            statusCheckBox.tag = taskStatus.label
            statusCheckBox.setOnClickListener(StatusFilterListener(taskStatus.label!!, statusCheckBox))
            // Starts checked only when the filter's status list already contains this label.
            statusCheckBox.isChecked = taskMapFilter!!.tasksStatus!!.contains(taskStatus.label!!)

            verticalStatusLinearLayout!!.addView(taskStatusView)
        }
    }

    private fun initializeDueDateIfVisible() {

        earlierDateCheckBox = mapFilterView!!.findViewById(R.id.earlier_date_checkbox)
        earlierDateCheckBox!!.setOnClickListener(EarlierDateCheckBoxListener())

        mapDateLabel = mapFilterView!!.findViewById(R.id.map_date)

        val formattedDueDate = DateTimeUtil.MOBILE_DUE_DATE_FORMATTER.format(Date())
        mapDateLabel!!.text = formattedDueDate
        // Stores the current time in milliseconds, including the time of day, unlike the picker
        // path, which round-trips the date through the web UI format.
        taskMapFilter!!.dueDate = Date().time

        val calendarDateBtn = mapFilterView!!.findViewById<ImageView>(R.id.due_date_icon)
        calendarDateBtn.setOnClickListener(MapDateListener())
    }

    private fun initializeOtherFilter() {
        serviceTypeSpinner = mapFilterView!!.findViewById(R.id.service_type_spinner)
        serviceTypeSpinner!!.onItemSelectedListener = ServiceTypeSpinnerListener()

        citySpinner = mapFilterView!!.findViewById(R.id.city_spinner)
        citySpinner!!.onItemSelectedListener = CitySpinnerListener()

        provinceSpinner = mapFilterView!!.findViewById(R.id.province_spinner)
        provinceSpinner!!.onItemSelectedListener = ProvinceSpinnerListener()

        zipCodeSpinner = mapFilterView!!.findViewById(R.id.zip_code_spinner)
        zipCodeSpinner!!.onItemSelectedListener = ZipCodeSpinnerListener()
    }

    private inner class EarlierDateCheckBoxListener : View.OnClickListener {
        override fun onClick(view: View) {
            // Copies the checkbox state straight into the filter; toggelEarlierDateCheckbox
            // decides whether the box can be clicked at all.
            taskMapFilter!!.isIncludeEarlierDate = earlierDateCheckBox!!.isChecked
        }
    }

    private inner class ServiceTypeSpinnerListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, id: Long) {
            // Stores the displayed text of the chosen item, not its position; the city, province
            // and zip code listeners below follow the same pattern.
            taskMapFilter!!.serviceType = adapterView.getItemAtPosition(i).toString()
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }
    }

    private inner class CitySpinnerListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, id: Long) {
            taskMapFilter!!.city = adapterView.getItemAtPosition(i).toString()
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }
    }

    private inner class ProvinceSpinnerListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, id: Long) {
            taskMapFilter!!.province = adapterView.getItemAtPosition(i).toString()
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }
    }

    private inner class ZipCodeSpinnerListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, id: Long) {
            taskMapFilter!!.zipCode = adapterView.getItemAtPosition(i).toString()
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }
    }

    private fun updateCheckboxStatuses() {
        // Walks the rows in layout order and re-checks each one by looking up its tagged label in
        // the filter's status list.
        for (i in 0 until verticalStatusLinearLayout!!.childCount) {
            val taskStatusCheckbox = verticalStatusLinearLayout!!.getChildAt(i).findViewById<CheckBox>(R.id.checkbox_status)
            val taskStatus = taskStatusCheckbox.tag as String
            taskStatusCheckbox.isChecked = taskMapFilter!!.tasksStatus!!.contains(taskStatus)
        }
    }

    private fun updateItemsToSpinner() {
        // A new adapter is built on every resume, so changes to the filter's lists show up each
        // time the screen is shown.
        val serviceTypeAdapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, taskMapFilter!!.serviceTypes)
        serviceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        serviceTypeSpinner!!.adapter = serviceTypeAdapter
        // The spinner only becomes usable when its list has more than two entries: two items leave
        // it disabled, three enable it. The same threshold applies to all four spinners.
        serviceTypeSpinner!!.isEnabled = taskMapFilter!!.serviceTypes!!.size > 2
        serviceTypeSpinner!!.isClickable = serviceTypeSpinner!!.isEnabled
        // Jumps to the position the filter reports as its default. Selections set in code can also
        // be reported to the listeners above, which then write that item's text into the filter.
        serviceTypeSpinner!!.setSelection(taskMapFilter!!.getServiceAreaDefaultValue())

        val cityAdapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, taskMapFilter!!.townCityList)
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        citySpinner!!.adapter = cityAdapter
        citySpinner!!.isEnabled = taskMapFilter!!.townCityList!!.size > 2
        citySpinner!!.isClickable = citySpinner!!.isEnabled
        citySpinner!!.setSelection(taskMapFilter!!.getCityDefaultValue())

        val provinceAdapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, taskMapFilter!!.provinceList)
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        provinceSpinner!!.adapter = provinceAdapter
        provinceSpinner!!.isEnabled = taskMapFilter!!.provinceList!!.size > 2
        provinceSpinner!!.isClickable = provinceSpinner!!.isEnabled
        provinceSpinner!!.setSelection(taskMapFilter!!.getProvinceDefaultValue())

        val zipCodeAdapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, taskMapFilter!!.zipCodeList)
        zipCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        zipCodeSpinner!!.adapter = zipCodeAdapter
        zipCodeSpinner!!.isEnabled = taskMapFilter!!.zipCodeList!!.size > 2
        zipCodeSpinner!!.isClickable = zipCodeSpinner!!.isEnabled
        zipCodeSpinner!!.setSelection(taskMapFilter!!.getZipCodeDefaultValue())
    }

    private inner class FilterMapMenuItemListener : MenuItem.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            // The flag is set before the filter is handed over. The cast assumes the host activity
            // is a MapActivity.
            taskMapFilter!!.isApplyMapFilter = true
            (activity as MapActivity).setTaskMapFilter(taskMapFilter!!)
            (activity as MapActivity).showMapFragment()
            return true
        }
    }

    private inner class ClearAllFilterItemListener : MenuItem.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            // An empty label stands for no due date, and dueDate 0 stores the same thing in the
            // filter.
            mapDateLabel!!.text = ""
            taskMapFilter!!.dueDate = 0
            // The status list is cleared in place, so anyone holding the same list sees it empty.
            taskMapFilter!!.tasksStatus!!.clear()
            taskMapFilter!!.serviceType = null
            taskMapFilter!!.city = null
            taskMapFilter!!.province = null
            taskMapFilter!!.zipCode = null
            taskMapFilter!!.isIncludeEarlierDate = false
            // After the fields are set to null, the spinners are moved back to the filter's
            // default positions.
            serviceTypeSpinner!!.setSelection(taskMapFilter!!.getServiceAreaDefaultValue())
            citySpinner!!.setSelection(taskMapFilter!!.getCityDefaultValue())
            provinceSpinner!!.setSelection(taskMapFilter!!.getProvinceDefaultValue())
            zipCodeSpinner!!.setSelection(taskMapFilter!!.getZipCodeDefaultValue())
            earlierDateCheckBox!!.isChecked = false
            // Disabled because the date label is now empty; picking a date enables it again
            // through toggelEarlierDateCheckbox.
            earlierDateCheckBox!!.isEnabled = false
            for (i in 0 until verticalStatusLinearLayout!!.childCount) {
                val statusCheckBox = verticalStatusLinearLayout!!.getChildAt(i).findViewById<CheckBox>(R.id.checkbox_status)
                statusCheckBox.isChecked = false
            }
            return true
        }
    }

    private inner class StatusFilterListener(val status: String, val statusCheckBox: CheckBox) : View.OnClickListener {

        override fun onClick(view: View) {
            // A click changes the filter only when the status list exists, adding the label if it
            // is missing or removing it if it is present. With a null list the click changes the
            // checkbox but not the filter.
            if (taskMapFilter!!.tasksStatus != null) {
                if (taskMapFilter!!.tasksStatus!!.contains(status)) {
                    taskMapFilter!!.tasksStatus!!.remove(status)
                } else {
                    taskMapFilter!!.tasksStatus!!.add(status)
                }
            }

            statusCheckBox.isChecked = statusCheckBox.isChecked
        }
    }

    /**
     * One instance is attached to the calendar icon, so the last picked date survives between
     * clicks for as long as the view lives.
     */
    private inner class MapDateListener : View.OnClickListener {
        // Last picked date; all zero until a date has been chosen
        var yr: Int = 0
        var mnt: Int = 0
        var dy: Int = 0

        override fun onClick(view: View) {
            val c = Calendar.getInstance()

            val year: Int
            val month: Int
            var dayOfMonth: Int
            // With no earlier pick, the dialog opens on today; otherwise it opens on the last
            // picked date. Months are zero-based as in Calendar, so 0 means the first month.
            if (yr == 0 && mnt == 0 && dy == 0) {
                year = c.get(Calendar.YEAR)
                month = c.get(Calendar.MONTH)
                dayOfMonth = c.get(Calendar.DAY_OF_MONTH)
            } else {
                c.set(yr, mnt, dy)
                year = yr
                month = mnt
                dayOfMonth = dy
            }

            // The lambda parameters year, monthOfYear and dayOfMonth shadow the outer locals and
            // carry the date the user just picked.
            val dpd = DatePickerDialog(context!!, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                val dueDateCalendar = Calendar.getInstance()

                // Stores the pick so that the next click reopens the dialog on it.
                yr = year
                mnt = monthOfYear
                dy = dayOfMonth

                // Only the date fields are set, so the calendar keeps the current time of day.
                dueDateCalendar.set(year, monthOfYear, dayOfMonth)
                val selectedDate = dueDateCalendar.time

                mapDateLabel!!.text = DateTimeUtil.MOBILE_DUE_DATE_FORMATTER.format(selectedDate)

                // Runs after the label has been filled in, so the earlier-date checkbox becomes
                // enabled.
                toggelEarlierDateCheckbox()

                // The date is formatted to the web UI pattern and then parsed back, so dueDate
                // keeps only what that pattern carries. A parse failure is logged and leaves the
                // previous dueDate unchanged.
                val formattedDueDate = DateTimeUtil.toWebUiDateFormat(selectedDate)

                try {
                    val due = DateTimeUtil.WEB_UI_DATE_FORMATTER.parse(formattedDueDate)
                    taskMapFilter!!.dueDate = due.time
                } catch (e: ParseException) {
                    Logger.w(TAG, e.messageOrClassname())
                }
            }, year, month, dayOfMonth)
            dpd.show()
        }
    }

    private fun toggelEarlierDateCheckbox() {
        // Enabled only while the date label shows text. After a clear all it stays disabled until
        // a date is picked again.
        earlierDateCheckBox!!.isEnabled = mapDateLabel != null && mapDateLabel!!.text != null && mapDateLabel!!.text!!.length > 0
        // Syncs the flag with the box, which may still be checked from before a new date was
        // picked.
        taskMapFilter!!.isIncludeEarlierDate = earlierDateCheckBox!!.isChecked
    }


    fun setTaskStatuses(taskStatuses: List<TaskStatus>) {
        // Must be called before onCreateView; initializeStatusFilter dereferences this list
        // without checking it.
        this.taskStatuses = taskStatuses
    }

    fun setTaskMapFilter(taskMapFilter: TaskMapFilter) {
        // Must be called before onCreateView, since nearly every method here assumes a non-null
        // filter.
        this.taskMapFilter = taskMapFilter
    }

    companion object {
        const val TAG = "MapFilterFragment"
    }
}
