/*
 * Displays a page in a WebView with an up button. getIntent packs a URL string resolved from a
 * resource and a title resource id as extras, and onCreate reads them back to set the title and
 * load the URL. Up navigation returns to the parent activity declared for this task.
 */
package com.cynovio.holmes.presentation.about

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NavUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView

import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.BaseActivity

class TextReaderActivity : BaseActivity(false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        // Show the back button as enabled
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        //set title by string id
        val stringId = intent.getIntExtra(EXTRA_TITLE, -1)
        // The title extra holds a resource id, so it is resolved with getString here.
        title = getString(stringId)

        //get url to load
        val textUrl = intent.getStringExtra(EXTRA_URL)
        val textView = findViewById<View>(R.id.text_value) as WebView
        // The extra already holds a URL string, so the WebView loads it directly.
        textView.loadUrl(textUrl)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true lets the options menu show, though nothing is added to it.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (android.R.id.home == item!!.itemId) {
            NavUtils.navigateUpFromSameTask(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {

        private const val TAG = "TextReaderActivity"

        private val EXTRA_TITLE = "com.cynovio.holmes.EXTRA_TITLE"
        private const val EXTRA_TEXT_RES_ID = "com.cynovio.holmes.EXTRA_TEXT_RES_ID"
        private const val EXTRA_TEXT_VALUE = "com.cynovio.holmes.EXTRA_TEXT_VALUE"
        private val EXTRA_URL = "com.cynovio.holmes.EXTRA_URL"

        /**
         * urlResId names a string resource whose value is the URL; titleResId is stored unresolved
         * and looked up by the receiving activity.
         */
        fun getIntent(context: Context, urlResId: Int, titleResId: Int): Intent {
            val intent = Intent(context, TextReaderActivity::class.java)
            intent.putExtra(EXTRA_URL, context.getString(urlResId)) //must get string not get resource.
            intent.putExtra(EXTRA_TITLE, titleResId) //title string resource id
            return intent
        }
    }
}
