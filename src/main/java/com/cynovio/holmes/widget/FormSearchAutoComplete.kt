package com.cynovio.holmes.widget

import android.app.Activity
import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ProgressBar
import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.ChangeEventType
import com.cynovio.holmes.broadcast.event.ClearChildEvent
import com.cynovio.holmes.broadcast.event.FormFieldUpdate
import com.cynovio.holmes.broadcast.event.FormFieldValueChangeEvent
import com.cynovio.holmes.broadcast.event.RefDataListOnClickEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.deferred.TaskQueue
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.ui.widget.util.DelayAutoCompleteTextView
import com.cynovio.holmes.commons.ui.widget.util.SearchAutoCompleteAdapter
import com.cynovio.holmes.commons.ui.widget.util.action.ActionItemClickListener
import com.cynovio.holmes.model.RefDataColumnType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.refdata.FormFieldRefData
import com.cynovio.holmes.service.refdata.RefDataColumnService
import com.cynovio.holmes.widget.listener.ContentChangeListener

/**
 * Form widget providing an autocomplete search over reference data
 */
class   FormSearchAutoComplete(context: Context, val field: Field, required: Boolean, headerId: Int) : FormWidget(context, field, R.layout.widget_form_search_autocomplete, headerId), ActionItemClickListener {
   companion object {
      private const val GENERIC_MINIMUM_CHARACTER_THRESHOLD = 2
      private const val NUMERIC_MINIMUM_CHARACTER_THRESHOLD = 1
   }

   /**
    * Text currently shown in the search input
    */
   override var value: String?
      get() = searchText.text.toString()
      set(value) {
         // setText goes through the text watcher and may start a filter pass.
         searchText.setText(value)
      }

   /**
    * Event bus instance
    */
   private val eventBus = EventBusFactory.getInstance().eventBus

   /**
    * SearchFilter
    */
   private val searchFilter = SearchFilter()

   /**
    * AutoCompleteAdapter
    */
   internal var autoCompleteAdapter: SearchAutoCompleteAdapter = SearchAutoCompleteAdapter(context, this, searchFilter)

   /**
    * SearchText
    */
   lateinit var searchText: DelayAutoCompleteTextView
      internal set

   private var textInputLayout: TextInputLayout? = null

   /**
    * Whether or not the value is from item selected
    */
   private var isItemClicked = false

   /**
    * Whether or not the value is set manually (system behavior not user)
    */
   private var isSetManually = false

   init {
      this.required = required
      init()
   }

   /**
    * Runs after the property initializers, so the adapter already exists; searchText is usable
    * only after this.
    */
   private fun init() {
      // Retrieve ui components
      searchText = layout.findViewById(R.id.simple_search_autocomplete_item)
      textInputLayout = layout.findViewById(R.id.field_edit_input_layout)

      // The adapter as autoComplete source
      searchText.setAdapter(autoCompleteAdapter)

      val progressBar = layout.findViewById<ProgressBar>(R.id.pb_loading_indicator)
      searchText.setLoadingIndicator(progressBar)

      // Numeric ref data uses a lower minimum character threshold,
      // any other column type uses the generic one
      val refDataColumnService = RefDataColumnService()
      val columnId = field.refData?.columnId
      val refDataColumn = if (field.refData != null && columnId != null) {
         refDataColumnService.findById(columnId)
      } else {
         null
      }

      // With no ref data or no matching column, the view keeps its default threshold.
      if (refDataColumn != null) {
         if (RefDataColumnType.Numeric.intValue == refDataColumn.type) {
            searchText.minimumCharacterThreshold = NUMERIC_MINIMUM_CHARACTER_THRESHOLD
         } else {
            searchText.minimumCharacterThreshold = GENERIC_MINIMUM_CHARACTER_THRESHOLD
         }
      }
   }

   /**
    * Request the reference data list for this field
    */
   private fun eventPostRefDataListOnClick() {
      eventBus.post(RefDataListOnClickEvent(field))
   }

   /**
    * Post the value changed
    */
   private fun postValueChangeEvent(changeEventType: ChangeEventType, selectedValueId: String? = null) {
      // Requires the field to be a FormField; the cast throws otherwise.
      val update = FormFieldUpdate(field as FormField)
      val fieldValueChangeEvent = FormFieldValueChangeEvent(update, changeEventType)

      when (changeEventType) {
         ChangeEventType.CALCULATION -> {
            if(field.templateFieldId != null) eventBus.post(fieldValueChangeEvent)
         }
         ChangeEventType.REF_DATA -> {
            fieldValueChangeEvent.selectedValueId = selectedValueId
            eventBus.post(fieldValueChangeEvent)
         }
         else -> {
         }
      }
   }

   /**
    * This must be called when characters are entered on the autocomplete
    */
   private fun searchValue(constraint: CharSequence) {
      // Update field value to search value
      val searchValue = constraint.toString()

      // Update field value
      super.updateFieldValue(searchValue)

      // Request a search once the minimum character threshold is reached
      val minimumCharacterThreshold = searchText.minimumCharacterThreshold

      // A numeric column needs 1 character and any other column needs 2, so "7" searches a numeric
      // column but not a text column.
      if (searchValue.length >= minimumCharacterThreshold) {
         eventPostRefDataListOnClick()
      }
   }

   /**
    * Update the required state of the input layout
    */
   override fun initRequiredField() {
      initTextInputLayoutRequired(value, textInputLayout)
   }

   /**
    * Included event listeners
    */
   override fun bindListeners() {
      // Handle focus changes on the autocomplete
      searchText.setOnFocusChangeListener { _, isFocused ->
         if (!isFocused) {
            // if the search field loses focus, hide the soft keyboard
            hideSoftKeyboard()
         } else if (searchText.isEnabled) {
            handleOnFocusAndOnClick()
            autoCompleteAdapter.templateFieldId = field.templateFieldId
         }

         val fieldRefDataValue = field.refDataValue
         if (fieldRefDataValue == null) {
            setValueToEmpty()
         } else if (fieldRefDataValue.value != null && fieldRefDataValue.value != field.value) {
            setValueToEmpty()
            field.refDataValue = null
            field.refDataValueString = null
         }

         // Posted only when the field has a templateFieldId; see postValueChangeEvent.
         postValueChangeEvent(ChangeEventType.CALCULATION)
      }

      // Show the suggestions when the input is clicked
      searchText.setOnClickListener {
         if (searchText.isEnabled) handleOnFocusAndOnClick()
      }

      // Add text change listener, update the field value and
      // clear child fields when the text becomes empty
      searchText.addTextChangedListener(ContentChangeListener { value ->
         updateFieldValue(value)

         // Empty text clears dependent child fields and asks for the full unfiltered list.
         if (TextUtils.isEmpty(value)) {
            eventBus.post(ClearChildEvent(field))
            eventPostRefDataListOnClick()
         }

         initRequiredField()
      })
   }

   /**
    * When the item has been clicked
    */
   override fun onItemValueClick(valueId: String, value: String) {
      // Set before onValueChange so that the filter pass triggered by its setText skips the search
      // for the chosen text.
      isItemClicked = true
      onValueChange(valueId, value)
      searchText.dismissDropDown()
      // Drops the suggestions so that the next focus or click starts from a fresh result list.
      autoCompleteAdapter.clear()
   }

   /**
    * Enable or disable all sub-child views on the parent layout
    */
   override fun setFormFieldEnabled(isEnabled: Boolean) {
      val parentView = layout.findViewById<ViewGroup>(R.id.field_search_autocomplete_layout)
      enableLayoutChildFields(parentView, isEnabled)
   }

   /**
    * Set the selected value programmatically, without triggering a search
    */
   fun setSelectedValue(selectedValueId: String, value: String) {
      // Suppresses the search that the following setText would otherwise trigger, the same way as
      // an item click.
      isSetManually = true
      onValueChange(selectedValueId, value)
   }

   /**
    * Hide the soft keyboard for the search input
    */
   private fun hideSoftKeyboard() {
      UIUtils.hideSoftKeyboard(context, searchText)
   }

   /**
    * Whenever the value changed
    */
   private fun onValueChange(selectedValueId: String, value: String) {
      // Blank input such as "  " is shown as empty, while field.value keeps the original string.
      if (value.isBlank()) {
         searchText.setText("")
      } else {
         searchText.setText(value)
      }

      val refDataValue = FormFieldRefData()
      refDataValue.valueId = selectedValueId
      refDataValue.value = value
      field.refDataValue = refDataValue
      field.value = value

      // A blank value still updates the field but posts no change events.
      if (!value.isBlank()) {
         postValueChangeEvent(ChangeEventType.REF_DATA, selectedValueId)
         postValueChangeEvent(ChangeEventType.CALCULATION)
      }
   }

   private fun handleOnFocusAndOnClick() {
      val searchText = searchText.text.toString()
      // The text still equals the selected value and the adapter holds exactly one result, so
      // there is nothing new to request or show.
      if (searchText == field.refDataValue?.value && autoCompleteAdapter.totalResult == 1L) {
         // Do nothing, since the field value is already the same
         return
      }

      if (TextUtils.isEmpty(searchText)) {
         // No character captured yet, request the list
         eventPostRefDataListOnClick()
      } else {
         searchValue(searchText)
      }

      // A drop-down cannot be shown for an activity that is finishing; other contexts skip this
      // check.
      val activity = context as? Activity
      if (activity != null && activity.isFinishing) return

      this.searchText.showDropDown()
   }

   /**
    * Set value to empty
    */
   fun setValueToEmpty() {
      searchText.text.clear()
      field.value = ""
   }

   /**
    * Set the search results on the adapter
    */
   fun setSearchResultList(resultList: MutableList<ValueHint>?, total: Long) {
      // A null list leaves both the results and the total unchanged. addAll appends, so the caller
      // clears earlier results first.
      if (resultList == null) return
      autoCompleteAdapter.totalResult = total
      autoCompleteAdapter.addAll(resultList)
      autoCompleteAdapter.notifyDataSetChanged()
   }

   /**
    * Clear the search results
    */
   fun clearSearchResultList() {
      autoCompleteAdapter.clear()
   }


   /**
    * Filter that triggers a reference data search as the user types
    */
   inner class SearchFilter : Filter() {
      /**
       * Runs on the filter's worker thread. Results are always empty; suggestions arrive later
       * through setSearchResultList after the posted request is answered.
       */
      override fun performFiltering(constraint: CharSequence): FilterResults {
         val filterResults = FilterResults()

         val constraintText = constraint.toString()
         TaskQueue.main {
            // If user can edit the component and the value has not been selected
            // by user or set manually then trigger a search
            if (searchText.isEnabled && !isItemClicked && !isSetManually) {
               searchValue(constraintText)
            }

            // Reset the state
            isSetManually = false
            // Both flags are reset on every pass, so a selection or programmatic value suppresses
            // only the one search caused by its own setText.
            isItemClicked = false
         }

         return filterResults
      }

      override fun publishResults(constraint: CharSequence, results: FilterResults) {
         if (searchText.isEnabled) {
            TaskQueue.main {
               autoCompleteAdapter.notifyDataSetChanged()
            }
         }
      }
   }
}
