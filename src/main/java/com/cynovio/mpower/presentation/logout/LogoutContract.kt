package com.cynovio.mpower.presentation.logout

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView

/**
 * Defines an interface for presenter, view and navigator of the logout screen.
 */
interface LogoutContract {

    /**
     * Marker interface with no members.
     */
    interface Permission

    interface Navigator {
        fun stopBackgroundServices()
        /**
         * The presenter passes false only when the logout trigger is VERSION_INCOMPATIBLE.
         */
        fun showLoginScreen(isMobileWebVersionCompatible: Boolean)
    }

    /**
     * Methods that allow UI updates.
     *
     */
    interface View : BaseView<Presenter> {
        fun showProgress(show: Boolean)
    }

    interface Presenter : BasePresenter

}
