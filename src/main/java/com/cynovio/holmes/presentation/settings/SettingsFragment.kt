/*
 * Shows the task-list sorting preferences and the config bundle update controls, and acts as the
 * passive view for SettingsContract. After the view is created, two spinners are filled with
 * localized enum labels, each button click is forwarded to the presenter, and presenter.start() is
 * called last so the presenter can push the initial selections, the last-modified date and the
 * button states back in. Spinner picks are turned back into enum values by matching the chosen
 * label. Most setters return early when the fragment is not added.
 */
package com.cynovio.holmes.presentation.settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.widget.LabelledSpinnerAdapter
import com.cynovio.holmes.commons.util.ResourceUtil
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType
import com.cynovio.holmes.util.ToastManager
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class SettingsFragment : Fragment(), SettingsContract.View {

  override var presenter: SettingsContract.Presenter? = null

  /**
   * The inflated layout is kept across view re-creation, so a later onCreateView hands back the
   * same view tree instead of inflating a new one.
   */
  private var rootView: View? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_settings, container, false)
    }
    return rootView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The spinners get their adapters before presenter.start(), because start() calls
    // setSelectedSortField and setSelectedSortType, which need those adapters in place.
    setupSortFieldSpinner()

    setupSortTypeSpinner()

    this.view!!.findViewById<Button>(R.id.btnCheckUpdate)?.setOnClickListener {
      presenter?.checkForUpdates()
    }
    this.view!!.findViewById<Button>(R.id.btnUpdateNow)?.setOnClickListener {
      presenter?.updateConfig()
    }

    presenter?.start()
  }

  private fun setupSortTypeSpinner() {
    // Keys are enum constants and values are their localized labels. The map keeps insertion
    // order, so the spinner rows follow the order of values().
    val sortTypeValue = mutableMapOf<TaskListSortType, String>()
    TaskListSortType.values().forEach {
      // Constants are skipped while no context is attached, which leaves the spinner with fewer
      // rows.
      context?.let { context ->
        sortTypeValue.put(it, ResourceUtil.getString(context, it.resId))
      }
    }
    val sortTypeAdapter =
      LabelledSpinnerAdapter(requireContext(), ArrayList<String>(sortTypeValue.values),
        R.string.txt_settings_sort_order)
    view!!.findViewById<Spinner>(R.id.spinnerSortType).adapter = sortTypeAdapter

    view!!.findViewById<Spinner>(R.id.spinnerSortType).onItemSelectedListener =
      sortTypeAdapter.onItemSelectedListener.setOnItemSelectedCallback { label, _ ->
        sortTypeValue.entries.forEach {
          if (it.value == label) {
            presenter?.sortTypeSelected(it.key)
          }
        }
      }
  }

  /**
   * Parses a US-locale date string that carries a 'GMT' zone and re-formats it without the zone,
   * using the default locale and time zone. On any parse error it logs a warning and returns an
   * empty string, which then clears the date text.
   */
  private fun removeDateGMT(date: String): String {
    return try {
      val d = SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'z yyyy", Locale.US).parse(date)
      return SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy").format(d)
    } catch (ex: Exception) {
      Logger.w(TAG, "Error encountered while formatting last modified config date. ")
      return ""
    }
  }

  private fun setupSortFieldSpinner() {
    val sortFieldValues = mutableMapOf<TaskListSortField, String>()
    TaskListSortField.values().forEach {
      sortFieldValues.put(it, ResourceUtil.getString(requireContext(), it.resId))
    }
    val sortFieldAdapter =
      LabelledSpinnerAdapter(requireContext(), ArrayList<String>(sortFieldValues.values),
        R.string.txt_settings_sort_by)
    view!!.findViewById<Spinner>(R.id.spinnerSortField).adapter = sortFieldAdapter

    view!!.findViewById<Spinner>(R.id.spinnerSortField).onItemSelectedListener =
      sortFieldAdapter.onItemSelectedListener.setOnItemSelectedCallback { label, _ ->
        sortFieldValues.entries.forEach {
          if (it.value == label) {
            presenter?.sortFieldSelected(it.key)
          }
        }
      }
  }

  /**
   * The position is the spinner row index. The presenter computes it as the enum's value minus
   * one.
   */
  override fun setSelectedSortField(position: Int) {
    view!!.findViewById<Spinner>(R.id.spinnerSortField).setSelection(position)
  }

  override fun setSelectedSortType(position: Int) {
    view!!.findViewById<Spinner>(R.id.spinnerSortType).setSelection(position)
  }

  override fun setConfigBundleLastModifiedDate(date: String) {
    // Presenter callbacks can arrive after the fragment is detached, so this returns early instead
    // of touching a missing view.
    if (!isAdded) return

    val formattedDate = removeDateGMT(date)
    view!!.findViewById<TextView>(R.id.lastSuccessfulDownloadDate)?.apply {
      text = formattedDate
    }
  }

  override fun showUpdateNowButton(show: Boolean) {
    if (!isAdded) return
    view!!.findViewById<Button>(R.id.btnUpdateNow)?.visibility =
      if (show) View.VISIBLE else View.GONE
    // The text is set only when the button is shown, restoring its normal label.
    if (show) {
      view!!.findViewById<Button>(R.id.btnUpdateNow)?.setText(R.string.txt_settings_btn_update_now)
    }
  }

  override fun showCheckForUpdatesButton(show: Boolean) {
    if (!isAdded) return
    view!!.findViewById<Button>(R.id.btnCheckUpdate)?.visibility =
      if (show) View.VISIBLE else View.GONE
    // Showing the button restores its normal label, replacing the "checking" text set by
    // setButtonCheckingInProgressLabel.
    if (show) {
      view!!.findViewById<Button>(R.id.btnCheckUpdate)
        ?.setText(R.string.txt_settings_btn_check_updates)
    }
  }

  override fun showProgress(show: Boolean) {
    if (!isAdded) return
    view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
      if (show) View.VISIBLE else View.INVISIBLE
  }

  /**
   * Called by the presenter just before the update check starts. showCheckForUpdatesButton(true)
   * restores the label later.
   */
  override fun setButtonCheckingInProgressLabel() {
    view!!.findViewById<Button>(R.id.btnCheckUpdate)
      ?.setText(R.string.txt_settings_btn_checking_updates)
  }

  override fun showUpToDateLabel(show: Boolean) {
    if (!isAdded) return
    view!!.findViewById<TextView>(R.id.labelConfigUpToDate)?.visibility =
      if (show) View.VISIBLE else View.GONE
  }

  override fun showNoAccessMessage() {
    if (!isAdded) return
    ToastManager.showToast(requireContext(), R.string.txt_settings_user_no_access_to_mobile)
  }

  companion object {
    private val TAG = SettingsFragment::class.java.simpleName
  }
}
