package kotlinx.android.synthetic.main.activity_splash_screen

import android.app.Activity
import android.view.View
import android.widget.Button
import com.cynovio.mpower.R

/**
 * View accessors for the views of activity_splash_screen, looked up by id in the activity.
 */
val Activity.btnContinue: Button
    get() = findViewById(R.id.btnContinue)

val Activity.btnContactSupport: Button
    get() = findViewById(R.id.btnContactSupport)

val Activity.loadingIndicatorContainer: View
    get() = findViewById(R.id.loadingIndicatorContainer)

val Activity.optInContainer: View
    get() = findViewById(R.id.optInContainer)
