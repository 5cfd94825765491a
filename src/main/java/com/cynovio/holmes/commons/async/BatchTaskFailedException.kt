/*
 * Reports that a batch of tasks failed. Its errorCode tells whether a required task failed
 * (REQUIRED_TASK_FAILED) or some other task did (ONE_TASK_FAILED). Only the two factories can
 * create it.
 */
package com.cynovio.holmes.commons.async

class BatchTaskFailedException private constructor(val errorCode: Int, message: String) : Exception(message) {

    companion object {

        val REQUIRED_TASK_FAILED = 1
        val ONE_TASK_FAILED = 2

        internal fun createRequiredTaskFailedException(): BatchTaskFailedException {
            return BatchTaskFailedException(REQUIRED_TASK_FAILED, "At least one required task failed.")
        }

        internal fun createTaskFailedException(): BatchTaskFailedException {
            return BatchTaskFailedException(ONE_TASK_FAILED, "At least one required task failed.")
        }
    }
}
