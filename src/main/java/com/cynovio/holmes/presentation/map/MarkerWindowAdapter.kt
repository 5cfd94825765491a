/*
 * Builds the inner view of a Google Map marker's info window from one fixed Task, showing its
 * number, display text and, if one is found, its service type name. getInfoWindow returns null, so
 * the map keeps its default window frame and fills it with getInfoContents.
 */
package com.cynovio.holmes.presentation.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.service.ServiceTypeService
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * The task is fixed at construction, so every marker using this adapter shows the same contents.
 */
class MarkerWindowAdapter(private val inflater: LayoutInflater, private val task: Task) : GoogleMap.InfoWindowAdapter {
    private val context: Context = inflater.context

    override fun getInfoContents(marker: Marker): View {
        val popup = inflater.inflate(R.layout.marker_info_layout, null)
        val idTextView = popup.findViewById<TextView>(R.id.id_title)
        val displayNameTextView = popup.findViewById<TextView>(R.id.id_display_name)
        val typeTextView = popup.findViewById<TextView>(R.id.task_service_type)
        idTextView.text = task.taskNumber
        displayNameTextView.text = task.displayText
        // A new ServiceTypeService is queried each time the window is drawn, and serviceTypeId
        // must be non-null. If no type matches, the type view keeps its layout's default text.
        val typeService = ServiceTypeService()
        val type = typeService.getServiceTypeById(task.serviceTypeId!!)
        if (type != null) {
            typeTextView.text = type.name
        }
        return popup
    }

    override fun getInfoWindow(marker: Marker): View? {
        return null
    }
}
