/*
 * Defines the contract for the service type screen. The View receives service groups to show, the
 * Presenter handles the up button and type selection, and the Navigator, implemented by
 * ServiceTypeActivity, leaves the screen or opens task detail.
 */
package com.cynovio.holmes.presentation.servicetype

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.presentation.servicetype.model.ServiceGroupViewModel
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel

interface ServiceTypeContract {
    interface View: BaseView<Presenter> {
        fun updateView(serviceGroups: List<ServiceGroupViewModel>)
    }

    interface Presenter: BasePresenter {
        fun onHomeClicked()
        fun onSelectServiceType(serviceType: ServiceTypeViewModel)
    }

    interface Navigator {
        fun showPreviousScreen()
        /**
         * mobileTaskId names the task the chosen service type is applied to.
         */
        fun showTaskDetailScreen(mobileTaskId: Int, serviceType: ServiceTypeViewModel)
    }
}
