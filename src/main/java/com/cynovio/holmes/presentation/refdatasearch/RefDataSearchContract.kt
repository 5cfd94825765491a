/*
 * Groups the three roles of the search screen. RefDataSearchFragment implements View,
 * RefDataSearchPresenter implements Presenter, and RefDataSearchActivity implements Navigator to
 * return the picked value.
 */
package com.cynovio.holmes.presentation.refdatasearch

import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.RefDataQueryResult

/**
 * This specifies the contract between the view and the presenter.
 */
class RefDataSearchContract {

    interface View : BaseView<Presenter> {

        fun showRefDataSearchResult(refDataQueryResult: RefDataQueryResult)

        fun showLoadingScreen()

        fun closeLoadingScreen()
    }

    interface Presenter : BasePresenter {

        /**
         * Called with the typed text when the user submits a search from the keyboard.
         */
        fun onRefDataSearchByValue(searchText: String)
    }

    interface Navigator {

        fun loadSelectedRefData(refdataValue: ValueHint)
    }
}
