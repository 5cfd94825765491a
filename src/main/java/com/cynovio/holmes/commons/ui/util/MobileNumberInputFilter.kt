package com.cynovio.holmes.commons.ui.util

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts an edit only if the resulting text is an optional '+' followed by at most maxLength
 * digits. With maxLength 3, "+123" is accepted and "+1234" is rejected.
 */
class MobileNumberInputFilter constructor(var maxLength: Int): InputFilter{


    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int) : CharSequence {

        val result:Regex=Regex("^\\+?[0-9]{0,${this.maxLength}}$") // optional leading '+', then up to maxLength digits

        // test the text as it would be with the new input replacing dest[dstart, dend)
        if(result.matches(dest.toString().replaceRange(dstart until dend,source!!.substring(start until end)))){
            return source.substring(start until end)

        }
        else{
            // An empty result rejects the whole insertion.
            return ""
        }
    }



}
