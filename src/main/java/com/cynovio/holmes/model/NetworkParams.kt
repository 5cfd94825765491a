/*
 * Fixed network limits: request timeouts in seconds, a sample file name and task batch sizes.
 */
package com.cynovio.holmes.model

class NetworkParams {
    val lowLatencyRequestTimeoutInSeconds: Long = 60 // 1 minute

    /**
     * 30 * 60 gives 1800 seconds.
     */
    val highLatencyRequestTimeoutInSeconds: Long = 30 * 60 // 30 mins

    val speedTestSampleFile = "test-image.jpg"

    val taskUploadBatchSize = 5

    val taskDownloadBatchSize = 10
}
