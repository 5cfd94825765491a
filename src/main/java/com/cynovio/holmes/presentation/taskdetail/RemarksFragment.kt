/*
 * Shows a task's remarks in a list, with an input panel for writing a new remark and attaching a
 * photo preview. Each user action (typing, adding, taking a photo, deleting the photo, pressing
 * home) goes to the RemarksContract presenter. The presenter then calls back into this view to
 * fill the list, show or hide the preview and delete button, and enable the add button. The
 * presenter must be set before onCreateView, because start() is called there. While it is null,
 * every event is dropped.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.ui.widget.ImageWithBottomOverlayView
import com.cynovio.holmes.model.repo.Remark

class RemarksFragment : Fragment(), RemarksContract.View {

    override var presenter: RemarksContract.Presenter? = null
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var remarksAdapter: RemarksAdapter? = null
    private var remarksMessage: EditText? = null
    private var remarksPhotoDeleteButton: ImageView? = null
    private var addRemarksButton: ImageView? = null
    private var remarksInputPanel: View? = null
    private var previewImage: ImageView? = null
    private var capturePhotoButton: ImageView? = null
    private var preview: ImageWithBottomOverlayView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns on the options menu so that home-button presses reach onOptionsItemSelected.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout is kept in rootView, so when the view is created again it is reused
        // rather than inflated anew. The lookups below run every time but find the same widgets.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_remarks, container, false)
        }

        recyclerView = rootView?.findViewById(R.id.recycler_view)
        remarksInputPanel = rootView?.findViewById(R.id.remarks_input_panel)
        remarksMessage = rootView?.findViewById(R.id.ci_message)
        preview = rootView?.findViewById(R.id.remarksPreview_image_with_bottom_overlay)
        previewImage = preview?.imageView

        remarksMessage?.isFocusableInTouchMode = true
        remarksMessage?.requestFocus()
        remarksMessage?.addTextChangedListener(textChangedListener)

        remarksPhotoDeleteButton = rootView?.findViewById(R.id.remarks_picture_delete)
        remarksPhotoDeleteButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                presenter?.deletePhotoPreview()
                // After the photo is removed, the unchanged text is sent again so the presenter
                // can work out the panel state, such as whether adding is still allowed, without
                // waiting for an edit.
                presenter?.remarksMessageTextChanged(remarksMessage?.text.toString())
            }
        })
        addRemarksButton = rootView?.findViewById(R.id.add_remarks_button)
        addRemarksButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The raw text is passed on as it is. The field is only cleared later, when the
                // presenter calls clearRemarkPreview.
                val remark = remarksMessage?.text.toString()
                presenter?.addRemark(remark)
            }
        })
        capturePhotoButton = rootView?.findViewById(R.id.btn_remarks_take_photo)
        capturePhotoButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                presenter?.capturePhoto()
            }
        })

        remarksAdapter = RemarksAdapter(requireContext())
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = remarksAdapter
        // Starts the presenter only after the adapter is attached, so that setRemarks and
        // addRemark have a list to fill.
        presenter?.start()
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                presenter?.onHomeClicked()
            }
        }
        // Returns true for every item, so each menu selection counts as handled, even when it is
        // not home.
        return true
    }

    override fun setRemarks(remarks: Collection<Remark>) {
        // Hands the whole collection to the adapter, which decides how it joins the remarks
        // already shown.
        remarksAdapter?.addRemarksList(remarks)

    }

    override fun addRemark(remark: Remark) {
        remarksAdapter?.addRemark(remark)
    }

    override fun showRemarkInputPanel(isTaskEditable: Boolean) {
        remarksInputPanel?.visibility = if (isTaskEditable) View.VISIBLE else View.GONE
    }

    override fun clearRemarkPreview() {
        remarksMessage?.setText("")
        // Clears the old image so a previous photo does not flash up the next time the preview is
        // shown.
        previewImage?.setImageURI(null)
        preview?.visibility = View.GONE
        remarksPhotoDeleteButton?.visibility = View.GONE
    }

    override fun showPhotoDeleteButton(show: Boolean) {
        remarksPhotoDeleteButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showRemarksPhoto(show: Boolean) {
        preview?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showImagePreview(bitmap: Bitmap) {
        previewImage?.setImageBitmap(bitmap)
    }

    override fun enableAddRemarkButton(show: Boolean) {
        addRemarksButton?.setEnabled(show)

    }

    override fun hideSoftKeyboard() {
        // Uses the input panel's view to hide the keyboard. Nothing happens if the view has not
        // been created.
        remarksInputPanel?.let { UIUtils.hideSoftKeyboard(requireContext(), it) }
    }

    /**
     * Reports the full text after every edit. This includes the empty text set by
     * clearRemarkPreview, so the presenter also sees "" after a remark is cleared.
     */
    private val textChangedListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            presenter?.remarksMessageTextChanged(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }
}
