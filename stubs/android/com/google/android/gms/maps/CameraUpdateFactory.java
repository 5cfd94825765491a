// Stand-in for play-services-maps' CameraUpdateFactory, used by MapFragment to fit the camera to
// the task markers and to centre on the user. Zoom follows the Web Mercator tiling of the real map:
// at zoom z the world is 256 * 2^z density-independent pixels wide.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Transform() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(latLng, GoogleMap.clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }

    /**
     * The widest zoom at which bounds, inset by padding pixels on each side, fit the map. The map
     * must have been laid out.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Transform() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                if (widthPx <= 0 || heightPx <= 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                            + "Most likely, layout has not yet occured for the map view.");
                }
                double west = bounds.southwest.longitude;
                double east = bounds.northeast.longitude;
                double spanX = (east >= west ? east - west : east + 360.0 - west) / 360.0;
                double northY = GoogleMap.mercatorY(bounds.northeast.latitude);
                double southY = GoogleMap.mercatorY(bounds.southwest.latitude);
                double spanY = southY - northY;
                double widthDp = Math.max(1, widthPx - 2 * padding) / density;
                double heightDp = Math.max(1, heightPx - 2 * padding) / density;
                double zoom = Math.min(log2(widthDp / (256.0 * spanX)), log2(heightDp / (256.0 * spanY)));
                LatLng center = new LatLng(GoogleMap.latitudeOf((northY + southY) / 2.0), west + spanX * 180.0);
                return new CameraPosition(center, GoogleMap.clampZoom((float) zoom), current.tilt, current.bearing);
            }
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
