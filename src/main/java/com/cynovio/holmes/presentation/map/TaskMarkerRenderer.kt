/*
 * Renders clustered task items by hiding the library's own item markers and adding separate
 * markers straight to the map. Those markers are tracked in a list, with each marker id mapped to
 * its task. When clusters change, markers are shown or hidden by cluster size. An item rendered
 * again gets its old marker replaced, not duplicated.
 */
package com.cynovio.holmes.presentation.map

import android.content.Context
import com.cynovio.holmes.model.repo.Task
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class TaskMarkerRenderer(
    context: Context, private val map: GoogleMap,
    clusterManager: ClusterManager<TaskMarkerItem>
) :
    DefaultClusterRenderer<TaskMarkerItem>(context, map, clusterManager) {
    private val markers: MutableList<Marker> = ArrayList()
    /**
     * Lets callers find the task behind a marker by its id; only items with a non-null task get an
     * entry.
     */
    val markerOptionsTaskMap: MutableMap<String, Task> = HashMap()

    // The renderer's own marker is hidden; a separate marker is added to the map instead
    override fun onBeforeClusterItemRendered(
        tmi: TaskMarkerItem?, markerOption: MarkerOptions?
    ) {
        markerOption!!.apply {
            visible(false)
        }
        addNewMarkerToMap(tmi!!.task, tmi)
    }

    // Individual markers stay visible only in clusters no larger than the threshold
    override fun onClustersChanged(clusters: Set<Cluster<TaskMarkerItem>>) {
        super.onClustersChanged(clusters)
        if (!markers.isEmpty()) {
            // The limit is 4, or the marker count if lower: with 3 markers, only clusters of up to
            // 3 items keep theirs visible.
            val size: Int = if (markers.size < MIN_CLUSTER_SIZE) markers.size else MIN_CLUSTER_SIZE
            for (cluster in clusters) {
                for (item in cluster.items) {
                    val marker: Marker = markerOf(item) ?: continue
                    if (markers.contains(marker)) {
                        marker.isVisible = cluster.items.size <= size
                    }
                }
            }
        }
    }

    /**
     * Turns an unset lateinit marker into null, so items not yet rendered are skipped.
     */
    private fun markerOf(item: TaskMarkerItem): Marker? =
        try { item.marker } catch (e: UninitializedPropertyAccessException) { null }

    fun addNewMarkerToMap(task: Task?, taskMarkerItem: TaskMarkerItem) {
        // Removing the old marker first keeps the list and id map free of stale entries on
        // re-render.
        markerOf(taskMarkerItem)?.let { old ->
            old.remove()
            markers.remove(old)
            markerOptionsTaskMap.remove(old.id)
        }
        val markerOptions: MarkerOptions = MarkerOptions().position(taskMarkerItem.position).icon(taskMarkerItem.itemMarker)
        val marker: Marker = map.addMarker(markerOptions)
        task?.let {
            val marketId: String = marker.id
            markerOptionsTaskMap[marketId] = task
        }
        taskMarkerItem.marker = marker
        markers.add(marker)
    }

    companion object {
        private const val MIN_CLUSTER_SIZE = 4
    }
}
