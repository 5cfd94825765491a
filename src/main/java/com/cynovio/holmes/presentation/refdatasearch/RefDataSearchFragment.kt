/*
 * Displays the search box, the result list and a loading overlay for the reference-data search.
 * The presenter is set on the fragment from outside. onCreateView wires the keyboard search action
 * to onRefDataSearchByValue, then starts the presenter, which runs the first search. From then on
 * the presenter toggles the overlay through showLoadingScreen and closeLoadingScreen. It hands
 * each result to showRefDataSearchResult, which rebuilds the list.
 */
package com.cynovio.holmes.presentation.refdatasearch

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.LottieLoadingAnimation
import com.cynovio.holmes.model.RefDataQueryResult

class RefDataSearchFragment : Fragment(), RefDataSearchContract.View {

    /**
     * Assigned by RefDataSearchPresenter's init block. While it is null, the safe calls skip both
     * searching and start.
     */
    override var presenter: RefDataSearchContract.Presenter? = null

    private var refDataSearchView: View? = null
    private var recyclerView: RecyclerView? = null
    private var refDataSearchText: EditText? = null
    private var refDataSearchLoadingAnimation: LottieLoadingAnimation? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        refDataSearchView = inflater.inflate(R.layout.fragment_ref_data_search, container, false)

        refDataSearchText = refDataSearchView!!.findViewById(R.id.txt_refdata_search)
        refDataSearchText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, extras: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action runs a query and is consumed. Any other action
                // returns false, so the default editor handling still applies.
                if (extras == EditorInfo.IME_ACTION_SEARCH) {
                    presenter?.onRefDataSearchByValue(textView!!.text.toString())
                    return true
                }
                return false
            }
        })

        // Overlay played while a search runs and released in onDestroyView.
        this.refDataSearchLoadingAnimation = LottieLoadingAnimation(
                activity!!,
                "lego_loader.json",
                ContextCompat.getColor(context!!, R.color.primary),
                listOf("Loading Values"),
                ContextCompat.getColor(context!!, R.color.body_text_1_inverse)
        )

        // Starting here runs the initial search for the query passed to the activity, before the
        // view is returned.
        presenter?.start()

        return refDataSearchView
    }

    override fun showRefDataSearchResult(refDataQueryResult: RefDataQueryResult) {
        // Writes the query's field value back into the search box, so the box shows the text that
        // was searched.
        refDataSearchText!!.setText(refDataQueryResult.refDataQuery!!.field.value)

        val fetchedRefData = refDataQueryResult.valueHintList
        // A new adapter is built for each result, replacing the previous list. valueHintList must
        // be non-null and the presenter must be a RefDataSearchPresenter, or this line throws.
        val adapter = RefDataSearchAdapter(fetchedRefData!!, presenter as RefDataSearchPresenter)

        recyclerView = refDataSearchView!!.findViewById(R.id.recycler_view)
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = adapter
    }

    override fun showLoadingScreen() {
        this.refDataSearchLoadingAnimation?.playAnimation()
    }

    override fun closeLoadingScreen() {
        // The loading animation is an overlay of the results view. Hence
        // there'll be two inflated view groups. Hence the first check.
        if (this.refDataSearchView?.parent != null) {
            (this.refDataSearchView?.parent as ViewGroup).removeView(this.refDataSearchView)
        }
        // Replaces the activity's content with the results view once it has been detached from its
        // old parent.
        activity?.setContentView(refDataSearchView)

        // The animation is stopped only after the results view is back in place.
        refDataSearchLoadingAnimation?.stopAnimation()
    }

    override fun onDestroyView() {
        // Releases the overlay before the base class tears the view down.
        refDataSearchLoadingAnimation?.onDestroy()
        super.onDestroyView()
    }

}
