// Stand-in for cwac-cam2's VideoRecorderActivity (not served), used by CwacCameraWrapper to record
// a video: its IntentBuilder makes the intent, with the size limit in MediaStore.EXTRA_SIZE_LIMIT;
// see AbstractCameraActivity.
package com.commonsware.cwac.cam2;

import android.content.Context;
import android.provider.MediaStore;

public class VideoRecorderActivity extends AbstractCameraActivity {
    public static final String EXTRA_CHRONOTYPE = "cwac_cam2_chronotype";

    public static class IntentBuilder extends AbstractCameraActivity.IntentBuilder<IntentBuilder> {
        public IntentBuilder(Context context) {
            super(context, VideoRecorderActivity.class);
        }

        public IntentBuilder sizeLimit(int limit) {
            result.putExtra(MediaStore.EXTRA_SIZE_LIMIT, limit);
            return this;
        }

        public IntentBuilder chronoType(ChronoType type) {
            result.putExtra(EXTRA_CHRONOTYPE, type);
            return this;
        }
    }
}
