/*
 * Carries task ids to post, plus a screen flag defaulting to 3.
 */
package com.cynovio.holmes.api.model

class AssignedTasksPost(val taskIds: List<String>,
                        val screenFlag: Int? = TASK_SCREEN_FLAG) {

    companion object {

        private val TASK_SCREEN_FLAG = 3

    }

}
