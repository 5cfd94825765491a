/*
 * Runs reference-data searches for the screen and routes a chosen value back to the activity. Each
 * search, whether from start or from new search text, goes through performSearch. performSearch
 * shows the overlay and hands the shared query to the use case handler, with this object as the
 * callback. onSuccess or onFailure then updates the view. Selection comes in from the adapter and
 * goes out through the navigator.
 */
package com.cynovio.holmes.presentation.refdatasearch

import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.RefDataQueryResult
import com.cynovio.holmes.service.refdata.RefDataSearchUseCase

class RefDataSearchPresenter(

        private val view: RefDataSearchContract.View,
        private val refDataQuery: RefDataQuery,
        private val navigator: RefDataSearchContract.Navigator,
        private val refDataSearchUseCase: RefDataSearchUseCase,
        internal val useCaseHandler: UseCaseHandler):

        RefDataSearchContract.Presenter, UseCaseCallback<UseCaseResponse<RefDataQueryResult>> {

    companion object {
        private val EXTRA_REF_DATA_QUERY_RESULT = "com.cynovio.holmes.EXTRA_REF_DATA_QUERY_RESULT"
    }

    /**
     * Registers with the view at construction, so the fragment can reach this presenter before
     * start is called.
     */
    init {
        view.presenter = this
    }

    override fun start() {
        performSearch(refDataQuery)
    }

    override fun stop() {

    }

    override fun onRefDataSearchByValue(searchText: String) {

        // Edits the same query object the activity passed in, so later searches keep the new text,
        // and marks it dirty before searching.
        refDataQuery.field.value = searchText
        refDataQuery.field.isDirty = true

        performSearch(refDataQuery)
    }

    /**
     * Hook for onSuccess.
     *
     * @param response processed response from the use case.
     */
    override fun onSuccess(response: UseCaseResponse<RefDataQueryResult>?) {

        val responseValue = response?.responseValue

        // Results are shown before the overlay is closed, so the list is already filled when
        // closeLoadingScreen puts the results view back.
        if (responseValue != null) {
            view.showRefDataSearchResult(responseValue)
            view.closeLoadingScreen()
        }
    }

    /**
     * Hook for onFailure.
     *
     * @param error Exception that is thrown.
     */
    override fun onFailure(error: Exception) {
        // A failed search only hides the overlay, and the previous list stays as it was.
        view.closeLoadingScreen()
    }

    private fun performSearch(refDataQuery: RefDataQuery?) {

        view.showLoadingScreen()

        if (refDataQuery != null) {
            refDataQuery.limit = 0
            useCaseHandler.execute(refDataSearchUseCase,
                    UseCaseRequest(refDataQuery),
                    this)
        }
    }

    /**
     * Called by the adapter on a row tap. The navigator then sets the activity result and
     * finishes.
     */
    fun onRefDataResultSelected(refDataValue: ValueHint) {
        navigator.loadSelectedRefData(refDataValue)
    }
}
