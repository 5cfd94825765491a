/*
 * Hosts the reference-data search screen and returns the picked value to its caller. A caller
 * builds the launch intent with createIntent. onCreate hands the query from that intent to a new
 * presenter, together with the fragment. When a row is picked, the presenter calls
 * loadSelectedRefData, which sets the result and finishes the activity. The caller then uses
 * getData to read the chosen ValueHint from the returned intent.
 */
package com.cynovio.holmes.presentation.refdatasearch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.util.InjectionCore

class RefDataSearchActivity : AppCompatActivity(), RefDataSearchContract.Navigator {

    private lateinit var presenter: RefDataSearchContract.Presenter

    companion object {

        private const val EXTRA_REF_DATA_QUERY = "com.cynovio.holmes.EXTRA_REF_DATA_QUERY"
        private const val EXTRA_REF_DATA_QUERY_RESULT = "com.cynovio.holmes.EXTRA_REF_DATA_QUERY_RESULT"

        fun createIntent(context: Context, refDataQuery: RefDataQuery): Intent {
            val intent = Intent(context, RefDataSearchActivity::class.java)
            intent.putExtra(EXTRA_REF_DATA_QUERY, refDataQuery)
            return intent
        }

        fun getData(intent: Intent): ValueHint {
            return intent.getParcelableExtra<ValueHint>(EXTRA_REF_DATA_QUERY_RESULT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ref_data_search)

        // Reuses the fragment already in the container, as after recreation, and adds a new one
        // only when none is found, so a second fragment is not stacked on the first.
        val refDataSearchFragment = supportFragmentManager.findFragmentById(R.id.container_ref_data_search) as? RefDataSearchFragment
                ?: RefDataSearchFragment().also { ActivityUtils.addFragmentToActivity(supportFragmentManager, it, R.id.container_ref_data_search) }

        val refDataQuery = intent.getParcelableExtra<RefDataQuery>(EXTRA_REF_DATA_QUERY)
        // The presenter attaches itself to the fragment in its init block. The fragment calls
        // presenter?.start() from onCreateView, so the first search only runs if this assignment
        // has already happened.
        presenter = RefDataSearchPresenter(
                refDataSearchFragment,
                refDataQuery,
                this,
                InjectionCore.provideRefDataSearchUseCase(),
                InjectionCore.provideUseCaseHandler())
    }

    override fun loadSelectedRefData(refdataValue: ValueHint) {
        // The launching intent is reused as the result data, so the returned intent still holds
        // the original query extra next to the selected value.
        val data = intent
        data.putExtra(EXTRA_REF_DATA_QUERY_RESULT, refdataValue)
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
