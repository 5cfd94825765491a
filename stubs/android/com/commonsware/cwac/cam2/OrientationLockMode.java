// Stand-in for cwac-cam2's OrientationLockMode (not served), used by CwacCameraWrapper.
package com.commonsware.cwac.cam2;

public enum OrientationLockMode {
    DEFAULT, PORTRAIT, LANDSCAPE
}
