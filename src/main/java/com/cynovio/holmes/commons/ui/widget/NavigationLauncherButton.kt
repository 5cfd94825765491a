/*
 * Keeps a destination set through the two setters and, on each click, turns it into a geo: uri and
 * starts an ACTION_VIEW activity with it. Coordinates win over the address, which then only labels
 * the point. A click with no destination does nothing, and a device with no map app only gets a
 * warning logged.
 */
package com.cynovio.holmes.commons.ui.widget

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.AppCompatImageButton
import android.util.AttributeSet
import android.view.View
import com.cynovio.holmes.commons.logs.Logger
import java.util.Locale

/**
 * A button that opens the device's map or navigation app at a destination: the coordinates when
 * both are known, otherwise the address text.
 */
class NavigationLauncherButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.imageButtonStyle) :
        AppCompatImageButton(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Both coordinates must be non-null to be used; one alone falls back to the address text.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    private var destination: String? = null

    init {
        // The view is its own click listener, so a caller setting another listener replaces the
        // navigation.
        setOnClickListener(this)
    }

    fun setDestinationLatLong(latitude: Double?, longitude: Double?) {
        this.latitude = latitude
        this.longitude = longitude
    }

    fun setDestinationString(destination: String?) {
        this.destination = destination
    }

    override fun onClick(v: View) {
        val uri = createDestinationUri() ?: return
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.w(TAG, "No map application to navigate to $uri")
        }
    }

    /**
     * "geo:lat,lng?q=lat,lng(address)" for coordinates, "geo:0,0?q=address" for an address alone;
     * null when there is neither.
     */
    private fun createDestinationUri(): Uri? {
        val lat = latitude
        val lng = longitude
        val label = destination
        return if (lat != null && lng != null) {
            // Locale.US keeps a dot as the decimal sign in every device locale; %f gives six
            // decimals, e.g. 14.5 and 121.0 become "14.500000,121.000000".
            val point = String.format(Locale.US, "%f,%f", lat, lng)
            // The label is uri-encoded so spaces, commas or brackets in the address do not break
            // the query.
            val query = if (label.isNullOrEmpty()) point else "$point(${Uri.encode(label)})"
            Uri.parse("geo:$point?q=$query")
        } else if (!label.isNullOrEmpty()) {
            Uri.parse("geo:0,0?q=" + Uri.encode(label))
        } else {
            null
        }
    }

    companion object {
        private const val TAG = "NavigationLauncherButton"
    }
}
