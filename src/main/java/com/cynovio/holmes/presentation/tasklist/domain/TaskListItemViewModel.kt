/*
 * Holds the display data for one task list row, built through a fluent Builder and ordered by sort
 * date with two comparators. Every field is read-only except isValid, which can change after
 * construction. The Builder takes values in any order, and build() hands them to the constructor
 * by position. The descending comparator reuses the ascending one with its arguments swapped, so
 * both treat missing dates the same way.
 */
package com.cynovio.holmes.presentation.tasklist.domain

import java.util.Comparator
import java.util.Date

class TaskListItemViewModel(val serviceGroup: String,
                            val serviceGroupBackgroundColor: String?,
                            val taskId: String,
                            val mobileTaskId: Int,
                            val taskStatus: String,
                            val displayText: String,
                            val sortDate: Date?,
                            val taskNumber: String,
                            val isStub: Boolean,
                            var isValid: Boolean,
                            @get:JvmName("hasAttachment") val hasAttachment: Boolean,
                            val priority: Int,
                            val taskNumberPrefix: String,
                            val dispatchDate: Date?,
                            val isPendingSubmit: Boolean,
                            @get:JvmName("hasDispatchAddress") val hasDispatchAddress: Boolean) {

    /**
     * The lateinit fields (serviceGroup, taskId, taskStatus, displayText, taskNumber,
     * taskNumberPrefix) must each be set before build(), or reading them throws
     * UninitializedPropertyAccessException; the other fields fall back to null, 0 or false.
     */
    class Builder {
        private lateinit var serviceGroup: String
        private var serviceGroupBackgroundColor: String? = null
        private lateinit var taskId: String
        private var mobileTaskId: Int = 0
        private lateinit var taskStatus: String
        private lateinit var displayText: String
        private var sortDate: Date? = null
        private lateinit var taskNumber: String
        private var isStub: Boolean = false
        private var isValid: Boolean = false
        private var hasAttachment: Boolean = false
        private var priority: Int = 0
        private lateinit var taskNumberPrefix: String
        private var dispatchDate: Date? = null
        private var pendingSubmit: Boolean = false
        private var hasDispatchAddress: Boolean = false

        fun setServiceGroup(serviceGroup: String): Builder {
            this.serviceGroup = serviceGroup
            return this
        }

        fun setServiceGroupBackgroundColor(serviceGroupColor: String?): Builder {
            this.serviceGroupBackgroundColor = serviceGroupColor
            return this
        }

        fun setTaskId(taskId: String): Builder {
            this.taskId = taskId
            return this
        }

        fun setMobileTaskId(mobileTaskId: Int): Builder {
            this.mobileTaskId = mobileTaskId
            return this
        }

        fun setTaskStatus(taskStatus: String): Builder {
            this.taskStatus = taskStatus
            return this
        }

        fun setDisplayText(displayText: String): Builder {
            this.displayText = displayText
            return this
        }

        fun setSortDate(sortDate: Date?): Builder {
            this.sortDate = sortDate
            return this
        }

        fun setTaskNumber(taskNumber: String): Builder {
            this.taskNumber = taskNumber
            return this
        }

        fun setIsStub(isStub: Boolean): Builder {
            this.isStub = isStub
            return this
        }

        fun setIsValid(isValid: Boolean): Builder {
            this.isValid = isValid
            return this
        }

        fun setHasAttachment(hasAttachment: Boolean): Builder {
            this.hasAttachment = hasAttachment
            return this
        }

        fun setPriority(priority: Int): Builder {
            this.priority = priority
            return this
        }

        fun setTaskNumberPrefix(taskNumberPrefix: String): Builder {
            this.taskNumberPrefix = taskNumberPrefix
            return this
        }

        fun setDispatchDate(dispatchDate: Date?): Builder {
            this.dispatchDate = dispatchDate
            return this
        }

        /**
         * Stored as pendingSubmit, which build() passes as the constructor's isPendingSubmit.
         */
        fun setIsPendingSubmit(pendingSubmit: Boolean): Builder {
            this.pendingSubmit = pendingSubmit
            return this
        }

        fun setHasDispatchAddress(hasDispatchAddress: Boolean): Builder {
            this.hasDispatchAddress = hasDispatchAddress
            return this
        }

        /**
         * Arguments are positional and must stay in the constructor's order; several neighbouring
         * Strings or Booleans share a type, so swapping two of them would still compile.
         */
        fun build(): TaskListItemViewModel {
            return TaskListItemViewModel(serviceGroup, serviceGroupBackgroundColor, taskId,
                    mobileTaskId, taskStatus, displayText, sortDate, taskNumber, isStub, isValid,
                    hasAttachment, priority, taskNumberPrefix, dispatchDate, pendingSubmit, hasDispatchAddress)
        }
    }

    /**
     * Missing dates sort first: a null item or a null sortDate counts as earlier than any real
     * date, and two missing dates compare equal. For example, dates [null, later, earlier] sort to
     * [null, earlier, later].
     */
    class SortDateAscendingComparator : Comparator<TaskListItemViewModel> {
        override fun compare(taskListItemViewModel1: TaskListItemViewModel?, taskListItemViewModel2: TaskListItemViewModel?): Int {

            val createdDate1 = taskListItemViewModel1?.sortDate
            val createdDate2 = taskListItemViewModel2?.sortDate

            if(createdDate1 == null && createdDate2 == null){
                return 0
            }
            if(createdDate1 == null) return -1
            if(createdDate2 == null) return 1
            return createdDate1.compareTo(createdDate2)
        }
    }

    /**
     * Swapping the arguments reverses the order, so the newest dates come first and missing dates
     * go last: [null, later, earlier] sorts to [later, earlier, null].
     */
    class SortDateDescendingComparator : Comparator<TaskListItemViewModel> {
        override fun compare(taskListItemViewModel1: TaskListItemViewModel, taskListItemViewModel2: TaskListItemViewModel): Int {

            return SortDateAscendingComparator().compare(taskListItemViewModel2, taskListItemViewModel1)
        }
    }
}
