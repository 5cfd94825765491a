/*
 * Mobile app configuration, with each boolean bound by @SerializedName to its JSON key. The photo,
 * barcode, timeout and background submission time properties stay publicly writable; all others
 * can only be set inside the class. Every boolean and number defaults to false or 0.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class MobileSetup {
    @SerializedName("savePhotoToGallery")
    var isSavePhotoToGallery: Boolean = false

    @SerializedName("barcodeScanEnabled")
    var isBarcodeScanEnabled: Boolean = false

    @SerializedName("keepAttachmentsInHistory")
    var isKeepAttachmentsInHistory: Boolean = false
        private set

    @SerializedName("requireGps")
    var isRequireGps: Boolean = false
        private set

    @SerializedName("requireNetworkTime")
    var isRequireNetworkTime: Boolean = false
        private set

    var mobileApplicationTimeout: Int = 0

    @SerializedName("keepSignatureInHistory")
    var isKeepSignatureInHistory: Boolean = false
        private set

    @SerializedName("keepFormRemarkPhotosInHistory")
    var isKeepFormRemarkPhotosInHistory: Boolean = false
        private set

    /**
     * The JSON key allowRootedDevices differs from the property name by more than the is prefix.
     */
    @SerializedName("allowRootedDevices")
    var isRootedDeviceAllowed: Boolean = false
        private set
    /**
     * sortBy and filterBy are plain integer codes.
     */
    var sortBy: Int = 0
        private set
    var filterBy: Int = 0
        private set
    var backgroundSubmissionTime: Int = 0
}
