// Stand-in for cwac-cam2's FlashMode (not served), used by CwacCameraWrapper.
package com.commonsware.cwac.cam2;

public enum FlashMode {
    OFF, ALWAYS, AUTO, REDEYE, TORCH
}
