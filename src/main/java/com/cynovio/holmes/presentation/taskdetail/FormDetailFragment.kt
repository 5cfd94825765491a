/*
 * Fragment acting as the form detail view; it keeps a section index supplied through
 * setFormSection and a presenter assigned from outside.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.support.v4.app.Fragment

class FormDetailFragment : Fragment(), FormDetailContract.View {

    /**
     * Stays 0 until setFormSection is called.
     */
    private var formSectionIndex: Int = 0
    override var presenter: FormDetailContract.Presenter? = null

    fun setFormSection(formSectionIndex: Int) {
        this.formSectionIndex = formSectionIndex
    }

    override fun loadFormSection(formSectionIndex: Int, isDisabled: Boolean) {

    }

    companion object {
        fun createFragment(): FormDetailFragment {
            return FormDetailFragment()
        }
    }
}
