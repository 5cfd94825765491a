// Stand-in for cwac-cam2's AbstractCameraActivity (not served), used by CwacCameraWrapper. The
// camera is a device this build does not drive: the builders make the intents the app asks for
// (output Uri in MediaStore.EXTRA_OUTPUT, the options as extras), and the activity itself, having
// no camera to run, finishes at once with RESULT_CANCELED.
package com.commonsware.cwac.cam2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class AbstractCameraActivity extends Activity {
    public static final String EXTRA_FLASH_MODES = "cwac_cam2_flash_modes";
    public static final String EXTRA_ALLOW_SWITCH_FLASH_MODE = "cwac_cam2_allow_switch_flash_mode";
    public static final String EXTRA_ORIENTATION_LOCK_MODE = "cwac_cam2_olock_mode";

    public enum Quality {
        LOW(0), HIGH(1);

        private final int value;

        Quality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }

    @SuppressWarnings("unchecked")
    public abstract static class IntentBuilder<T extends IntentBuilder<T>> {
        protected final Intent result;

        public IntentBuilder(Context context, Class<? extends AbstractCameraActivity> activity) {
            result = new Intent(context, activity);
        }

        public Intent build() {
            return result;
        }

        public T to(Uri output) {
            result.putExtra(MediaStore.EXTRA_OUTPUT, output);
            return (T) this;
        }

        public T flashModes(FlashMode... modes) {
            result.putExtra(EXTRA_FLASH_MODES, new ArrayList<>(Arrays.asList(modes)));
            return (T) this;
        }

        public T allowSwitchFlashMode() {
            result.putExtra(EXTRA_ALLOW_SWITCH_FLASH_MODE, true);
            return (T) this;
        }

        public T orientationLockMode(OrientationLockMode mode) {
            result.putExtra(EXTRA_ORIENTATION_LOCK_MODE, mode);
            return (T) this;
        }

        public T quality(Quality quality) {
            result.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality.getValue());
            return (T) this;
        }
    }
}
