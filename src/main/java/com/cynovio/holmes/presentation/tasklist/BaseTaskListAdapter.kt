/*
 * Base RecyclerView adapter that holds the current task list and display settings for subclasses
 * to bind from. DisplaySettings copies the flags from a DisplaySettingsBuilder into read-only
 * values. When no settings were given, the getter builds defaults with both the map and the
 * checkbox off. updateListView swaps in a new list and asks the view to rebind every row.
 */
package com.cynovio.holmes.presentation.tasklist

import android.support.v7.widget.RecyclerView

import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

abstract class BaseTaskListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var taskList: List<TaskListItemViewModel> = emptyList()
    private var displaySettings: DisplaySettings? = null

    // Falls back to the default settings when none were set
    fun getDisplaySettings(): DisplaySettings {
        if (displaySettings == null) {
            displaySettings = DisplaySettingsBuilder()
                    .buildDefault()
        }
        return displaySettings!!
    }

    fun setDisplaySettings(displaySettings: DisplaySettings) {
        this.displaySettings = displaySettings
    }

    /**
     * Keeps the given list reference rather than a copy, and notifyDataSetChanged redraws all rows
     * without item-level change detection.
     */
    fun updateListView(taskList: List<TaskListItemViewModel>) {
        this.taskList = taskList
        notifyDataSetChanged()
    }

    class DisplaySettingsBuilder {
        var mapEnabled: Boolean = false
        var displayCheckbox: Boolean = false

        fun mapEnabled(mapEnabled: Boolean): DisplaySettingsBuilder {
            this.mapEnabled = mapEnabled
            return this
        }

        fun displayCheckbox(displayCheckbox: Boolean): DisplaySettingsBuilder {
            this.displayCheckbox = displayCheckbox
            return this
        }

        /**
         * Forces both flags back to false even if setters were called earlier on this builder, so
         * the result always has the map and the checkbox disabled.
         */
        fun buildDefault(): DisplaySettings {
            mapEnabled = false
            displayCheckbox = false
            return build()
        }

        fun build(): DisplaySettings {
            return DisplaySettings(this)
        }
    }

    /**
     * Reads the builder only once, at construction, so later changes to that builder do not affect
     * an existing settings object.
     */
    class DisplaySettings(builder: BaseTaskListAdapter.DisplaySettingsBuilder) {
        val isMapEnabled = builder.mapEnabled
        val isDisplayCheckbox = builder.displayCheckbox
    }
}
