package com.cynovio.holmes.commons.ui.widget

import android.content.Context
import android.support.annotation.StringRes
import android.support.design.R
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.commons.util.function.BiConsumer

/**
 * A wrapper for {@link ArrayAdapter} that shows a label in front of the spinner value.
 *
 * The label is provided as a string resource. The value for the currently selected item
 * will be shown after the label value.
 *
 */
/**
 * Instantiates a new Labelled spinner list adapter.
 *
 * @param context  the context
 * @param objects  the objects
 * @param labelRes the label for the spinner
 */
class LabelledSpinnerAdapter<T>(context: Context, objects: List<T>, @StringRes labelRes: Int) : ArrayAdapter<T>(context, R.layout.support_simple_spinner_dropdown_item, objects)
{
    private val spinnerLabel: String
    /**
     * Set this on the spinner to get typed callbacks. It holds the same list given to the adapter,
     * so spinner positions map straight to items.
     */
    val onItemSelectedListener: LabelledSpinnerAdapter.OnItemSelectedListener<T>

    /**
     * The interface On item selected callback.
     *
     * @param T the type parameter
     */
    interface OnItemSelectedCallback<T> : BiConsumer<T, Int>
    {

        override fun accept(t: T, i: Int)
    }

    /**
     * The type On item selected listener.
     */
    class OnItemSelectedListener<T>(private val items: List<T>) : AdapterView.OnItemSelectedListener
    {
        // Either callback may be unset. The matching event is then ignored.
        private var onItemSelectedCallback: ((T, Int) -> Unit)? = null
        private var onNothingSelectedCallback: Runnable? = null

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long)
        {
            if (onItemSelectedCallback != null)
            {
                // The position indexes the list passed to the constructor, so that list must stay
                // in step with the adapter's contents.
                onItemSelectedCallback!!(items[position], position)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>)
        {
            if (onNothingSelectedCallback != null)
            {
                onNothingSelectedCallback!!.run()
            }
        }

        /**
         * Sets on item selected callback.
         *
         * @param onItemSelectedCallback the on item selected callback
         * @return this listener
         */
        fun setOnItemSelectedCallback(onItemSelectedCallback: ((T, Int) -> Unit)?): LabelledSpinnerAdapter.OnItemSelectedListener<T>
        {
            // Passing null clears the callback. This returns the listener so setters can be
            // chained.
            this.onItemSelectedCallback = onItemSelectedCallback
            return this
        }

        /**
         * Sets on nothing selected callback.
         *
         * @param onNothingSelectedCallback the on nothing selected callback
         * @return this listener
         */
        fun setOnNothingSelectedCallback(onNothingSelectedCallback: Runnable): LabelledSpinnerAdapter.OnItemSelectedListener<T>
        {
            this.onNothingSelectedCallback = onNothingSelectedCallback
            return this
        }
    }

    init
    {
        this.spinnerLabel = context.getString(labelRes)
        this.onItemSelectedListener = LabelledSpinnerAdapter.OnItemSelectedListener<T>(objects)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        var convertView = convertView
        // The label is written only when a new view is inflated. Recycled views keep it, while the
        // value below is refreshed on every call.
        if (convertView == null)
        {
            // With no parent given, layout attributes on the layout's root are ignored.
            convertView = View.inflate(context, com.cynovio.holmes.commons.ui.R.layout.layout_labelled_spinner, null)
            val labelTxt = convertView!!.findViewById(com.cynovio.holmes.commons.ui.R.id.txt_labelled_spinner_label) as TextView
            labelTxt.text = spinnerLabel
        }

        val value = getItemDisplayValue(position)
        val valueTxt = convertView.findViewById(com.cynovio.holmes.commons.ui.R.id.txt_labelled_spinner_value) as TextView
        valueTxt.text = value
        return convertView
    }

    /**
     * Gets item display value.
     *
     * @param position the position
     * @return the item display value
     */
    fun getItemDisplayValue(position: Int): String
    {
        val item = super.getItem(position)
        // A null item shows as an empty string rather than "null".
        return item?.toString() ?: HolmesPreferences.EMPTY_STRING
    }
}
