/*
 * Declares the MVP roles of the remarks screen. The presenter handles message input, adding a
 * remark, photo capture, preview deletion and the home action. It updates the view's remark list,
 * input panel, add button, keyboard and photo preview. Navigator and permission interfaces cover
 * launching the camera, leaving the screen, and granting or revoking camera and storage access.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.graphics.Bitmap
import android.net.Uri

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.repo.Remark

interface RemarksContract {
    interface View : BaseView<RemarksContract.Presenter> {

        fun hideSoftKeyboard()

        fun setRemarks(remarks: Collection<Remark>)

        fun enableAddRemarkButton(show: Boolean)

        fun addRemark(remark: Remark)

        fun showRemarkInputPanel(isTaskEditable: Boolean)

        fun showImagePreview(bitmap: Bitmap)

        fun showRemarksPhoto(show: Boolean)

        fun clearRemarkPreview()

        fun showPhotoDeleteButton(show: Boolean)
    }

    interface Presenter : BasePresenter {

        fun addRemark(message: String)

        fun capturePhoto()

        fun onPhotoCaptured(uri: Uri)

        fun deletePhotoPreview()

        fun remarksMessageTextChanged(message: String)

        fun onHomeClicked()
    }

    interface Navigator {

        fun captureRemarkPhoto()

        fun showPreviousScreen()
    }

    interface Permission {

        fun requestRemarkPictureCamera(vararg permissions: String)

        fun requestRemarkPictureWriteExternal(vararg permissions: String)

        fun revokeUriPermissionsForCamera()
    }
}
