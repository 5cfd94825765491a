// Stand-in for cwac-cam2's CameraActivity (not served), used by CwacCameraWrapper to take a
// picture: its IntentBuilder makes the intent; see AbstractCameraActivity.
package com.commonsware.cwac.cam2;

import android.content.Context;

public class CameraActivity extends AbstractCameraActivity {

    public static class IntentBuilder extends AbstractCameraActivity.IntentBuilder<IntentBuilder> {
        public IntentBuilder(Context context) {
            super(context, CameraActivity.class);
        }
    }
}
