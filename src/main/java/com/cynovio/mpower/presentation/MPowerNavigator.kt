/*
 * Navigator implementation whose two login intents both open LoginActivity as the only activity of
 * a fresh task; only the two-argument form adds the compatibility flag that LoginActivity reads.
 */
package com.cynovio.mpower.presentation

import android.content.Context
import android.content.Intent
import com.cynovio.holmes.util.Navigator
import com.cynovio.mpower.presentation.login.LoginActivity

class MPowerNavigator : Navigator {

    override fun createLoginIntent(context: Context,
                                   isWebMobileVersionCompatible: Boolean): Intent {
        return LoginActivity.getCheckVersionIntent(context, isWebMobileVersionCompatible)
    }

    override fun createLoginIntent(context: Context): Intent {
        return LoginActivity.getDefaultIntent(context)
    }

}
