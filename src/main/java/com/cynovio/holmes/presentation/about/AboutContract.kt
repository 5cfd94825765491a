/*
 * Splits the About screen into three roles: a View that renders version and debug details, a
 * Navigator that opens other screens and links, and a Presenter relaying view clicks to the
 * navigator.
 */
package com.cynovio.holmes.presentation.about

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView

interface AboutContract {
    interface View : BaseView<Presenter> {
        fun showApplicationVersion()
        fun showDebugMode()
    }

    interface Navigator {
        fun showTermsAndConditions()

        fun showPrivacyPolicyScreen()

        fun showCormantWebsite()

        fun showPowerformWebsite()

        fun showLicenses()
    }

    interface Presenter : BasePresenter {
        fun showTermsAndConditions()
        fun showPrivacyPolicy()
        fun showCormantWebsite()
        fun showPowerformWebsite()
        fun appVersionClicked()
    }
}
