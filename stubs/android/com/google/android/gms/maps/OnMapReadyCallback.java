// Stand-in for play-services-maps' OnMapReadyCallback, implemented by MapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
