// Stand-in for play-services-maps' CameraUpdate, made by CameraUpdateFactory and applied by
// GoogleMap.moveCamera/animateCamera: computes the new camera from the current one and the map's
// size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Transform {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Transform transform;

    CameraUpdate(Transform transform) {
        this.transform = transform;
    }
}
