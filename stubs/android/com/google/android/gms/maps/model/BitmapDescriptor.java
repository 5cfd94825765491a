// Stand-in for play-services-maps' BitmapDescriptor, used by MapFragment, TaskMarkerItem and
// android-maps-utils: a marker image, kept as what it was made from (a drawable resource, a
// bitmap, or the default marker with a hue).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    @Override
    public String toString() {
        if (bitmap != null) return "BitmapDescriptor{bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        if (resourceId != 0) return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
        return "BitmapDescriptor{defaultMarker hue=" + hue + "}";
    }
}
