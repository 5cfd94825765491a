// Stand-in for play-services-maps' Projection, read by android-maps-utils' cluster renderer: the
// part of the world the camera shows on a map of the given size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    /**
     * Ignores tilt and bearing: the library's visible region follows a tilted, rotated camera,
     * while this one is always a north-up rectangle around the target.
     */
    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        double worldDp = 256.0 * Math.pow(2.0, camera.zoom);
        double halfWidth = Math.min(0.5, widthPx / density / 2.0 / worldDp);
        double halfHeight = heightPx / density / 2.0 / worldDp;
        double centerX = (camera.target.longitude + 180.0) / 360.0;
        double centerY = GoogleMap.mercatorY(camera.target.latitude);
        double west = (centerX - halfWidth) * 360.0 - 180.0;
        double east = halfWidth >= 0.5 ? west + 359.999999 : (centerX + halfWidth) * 360.0 - 180.0;
        double north = GoogleMap.latitudeOf(Math.max(0.0, centerY - halfHeight));
        double south = GoogleMap.latitudeOf(Math.min(1.0, centerY + halfHeight));
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        visibleRegion = new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
