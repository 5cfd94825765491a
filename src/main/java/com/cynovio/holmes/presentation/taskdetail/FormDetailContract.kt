/*
 * Declares the MVP roles of the form detail screen. The presenter receives section selection and
 * the success, failure or cancel results of photo and signature capture. It tells the view to load
 * a section by index, either editable or disabled. Separate navigator and permission interfaces
 * open the camera and request camera or storage access.
 */
package com.cynovio.holmes.presentation.taskdetail

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.repo.TaskAttachment

interface FormDetailContract {
    interface View : BaseView<Presenter> {
        fun loadFormSection(formSectionIndex: Int, isDisabled: Boolean)
    }

    interface Presenter : BasePresenter {
        fun showSelectedForm(index: Int)

        fun capturePhoto()

        fun onPhotoCaptureSuccess(resultUri: String)

        fun onPhotoCaptureFail(exception: Exception?)

        fun captureSignature()

        fun onSignatureCaptureCancelled()

        fun onSignatureCaptureSuccess(value: String, attachment: TaskAttachment)

        fun onSignatureCaptureFail(exception: Exception)
    }

    interface Navigator {
        fun openFormCamera()
    }

    interface Permission {
        fun requestFormPictureCamera(vararg permissions: String)

        fun requestFormPictureWriteExternal()
    }
}
