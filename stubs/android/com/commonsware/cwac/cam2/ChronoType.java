// Stand-in for cwac-cam2's ChronoType (not served), used by CwacCameraWrapper for video recording.
package com.commonsware.cwac.cam2;

public enum ChronoType {
    NONE, ELAPSED, COUNT_DOWN
}
