package com.cynovio.holmes.commons.ui.widget.util

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatAutoCompleteTextView
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ProgressBar

/**
 * Auto-complete text view that filters the list of suggested results based on the text that is typed and after a set
 * waiting time. Useful for remote calls that would cause computationally expensive lookups.
 */
class DelayAutoCompleteTextView : AppCompatAutoCompleteTextView {

    /**
     * Stays null until setLoadingIndicator is called; until then showing or hiding the indicator
     * does nothing.
     */
    private var loadingIndicator: ProgressBar? = null

    /**
     * Only decides when the loading indicator appears. Filtering itself runs for any length
     * because enoughToFilter always returns true.
     */
    var minimumCharacterThreshold = 0

    /**
     * Handler to pass message to filter items.
     */
    private val messageHandler = MessageHandler { msg -> super@DelayAutoCompleteTextView.performFiltering(msg.obj as CharSequence, msg.arg1) }

    /**
     * Default constructor.
     *
     * @param context Context of view.
     * @param attrs   Attributes of view.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    /**
     * Set the [ProgressBar] view that will be used as a loading indicator while filter actions are
     * invoked.
     *
     * @param progressBar [ProgressBar] view used to display indicator during filtering.
     */
    fun setLoadingIndicator(progressBar: ProgressBar) {
        this.loadingIndicator = progressBar
    }

    /**
     * {@inheritDoc}
     *
     *
     * Displays the [ProgressBar] view as loading indicator during filtering. This removes any existing delayed
     * message, and then sends a new message to the message handler to  perform the new filter request on the filter
     * after the configured delay.
     */
    override fun performFiltering(text: CharSequence, keyCode: Int) {

        // If the new length reaches the filter threshold, show the loading indicator ...
        if (text.length >= minimumCharacterThreshold) {
            // This class never hides the indicator itself; callers hide it with
            // showLoadingIndicator(false).
            showLoadingIndicator(true)
        }

        // Remove the existing messages from the queue (if there are any) ...
        messageHandler.removeMessages(MESSAGE_TEXT_CHANGED)

        // Spawn a new message that will begin a query ...
        messageHandler.sendMessageDelayed(
                messageHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text),
                DEFAULT_AUTOCOMPLETE_DELAY.toLong()
        )
    }

    /**
     * Display or hide the progress/loading indicator.
     *
     * @param show A flag determining if the progress indicator should be shown.
     */
    fun showLoadingIndicator(show: Boolean) {
        // GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
        loadingIndicator?.let {
            it.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Remap the create Input Connection to take into account the case of the associated [TextInputLayout].
     *
     *
     * When no hint text is present and an enclosing view is a [TextInputLayout], this sets the [EditorInfo] hint text to be
     * the same hint as the [TextInputLayout]. {@inheritDoc}
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        // The hint is copied only when the superclass returned a connection, the editor has no
        // hint text and an enclosing view is a TextInputLayout (it wraps the editor in a FrameLayout).
        val ic = super.onCreateInputConnection(outAttrs)
        var layout: ViewParent? = parent
        while (layout is View && layout !is TextInputLayout) layout = (layout as View).parent
        if (ic != null && outAttrs != null && outAttrs.hintText == null && layout is TextInputLayout) {
            outAttrs.hintText = layout.hint
        }

        return ic
    }

    /**
     * {@inheritDoc}
     *
     * @return Always returns true.
     */
    override fun enoughToFilter(): Boolean {
        // Always true, so even empty text is filtered after the delay. Each keystroke drops the
        // pending message and queues a new one, so only text left unchanged for 1500 ms reaches
        // the filter.
        return true
    }

    /**
     * MESSAGE_TEXT_CHANGED reuses the delay value as its message id. It only has to match between
     * removeMessages and sendMessageDelayed. MAX_RESULTS is also read by SearchAutoCompleteAdapter
     * to decide whether to offer more results.
     */
    companion object {

        // *** Constants *** //

        /**
         * Define the minimum characters necessary to trigger a filter.
         */
        @Deprecated("")
        val MINIMUM_CHARACTER_THRESHOLD = 2

        /**
         * Define the default number of results rendered at any given time.
         */
        val MAX_RESULTS = 5

        /**
         * Delay before auto complete fetches source data.
         */
        private const val DEFAULT_AUTOCOMPLETE_DELAY = 1500

        /**
         * Message IDs
         */
        private const val MESSAGE_TEXT_CHANGED = DEFAULT_AUTOCOMPLETE_DELAY
    }
}
