/*
 * Wraps a task's map position and icon as a cluster item; equality and hash follow the task alone,
 * so two items for one task are equal.
 */
package com.cynovio.holmes.presentation.map

import com.cynovio.holmes.model.repo.Task
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterItem

class TaskMarkerItem constructor(
    private val position: LatLng,
    val itemMarker: BitmapDescriptor,
    var task: Task?
) : ClusterItem {

    /**
     * Set when the renderer adds this item's marker; reading it earlier throws.
     */
    lateinit var marker: Marker

    override fun getPosition(): LatLng {
        return position
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val that = o as TaskMarkerItem
        return task == that.task
    }

    override fun hashCode(): Int {
        return task.hashCode()
    }

}
