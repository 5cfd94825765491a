/*
 * Holds the display values for one task's details and is built through the nested Builder, since
 * both constructors are private. build() passes the builder's fields to the full constructor,
 * which delegates to the primary one for the address and then assigns the rest. The task number,
 * status, display text and service type are lateinit in the builder and must each be set before
 * build(). Otherwise reading one of them throws UninitializedPropertyAccessException.
 */
package com.cynovio.holmes.presentation.taskdetail.model

import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.TaskStatus

/**
 * Represents the view model of a task's details.
 *
 */
class TaskDetailViewModel private constructor(var navigationAddress: Address?) {
    lateinit var taskNumber: String
    lateinit var taskStatus: TaskStatus
    lateinit var displayText: String
    var isHighPriority: Boolean = false
    lateinit var serviceType: String
    /**
     * Only the class itself can change this, so after construction the value stays as the builder
     * supplied it.
     */
    var isScheduled: Boolean = false
        private set

    private constructor(taskNumber: String, taskStatus: TaskStatus, displayText: String,
                        navigationAddress: Address?, isHighPriority: Boolean, serviceType: String,
                        isScheduled: Boolean) : this(navigationAddress) {
        this.taskNumber = taskNumber
        this.taskStatus = taskStatus
        this.displayText = displayText
        // Assigns the same address the primary constructor already stored, so the two assignments
        // never disagree.
        this.navigationAddress = navigationAddress
        this.isHighPriority = isHighPriority
        this.serviceType = serviceType
        this.isScheduled = isScheduled
    }

    class Builder {
        private lateinit var taskNumber: String
        private lateinit var taskStatus: TaskStatus
        lateinit var displayText: String
        private var navigationAddress: Address? = null
        private var isHighPriority = false
        private lateinit var serviceType: String
        private var isScheduled = false

        fun setTaskNumber(taskNumber: String): Builder {
            this.taskNumber = taskNumber
            return this
        }

        fun setTaskStatus(taskStatus: TaskStatus): Builder {
            this.taskStatus = taskStatus
            return this
        }

        fun setDisplayText(displayText: String): Builder {
            this.displayText = displayText
            return this
        }

        /**
         * Takes a non-null address only; a builder that never calls this leaves the model's
         * address null.
         */
        fun setNavigationAddress(navigationAddress: Address): Builder {
            this.navigationAddress = navigationAddress
            return this
        }

        fun setIsHighPriority(isHighPriority: Boolean): Builder {
            this.isHighPriority = isHighPriority
            return this
        }

        fun setServiceType(serviceType: String): Builder {
            this.serviceType = serviceType
            return this
        }

        fun setIsScheduled(isScheduled: Boolean): Builder {
            this.isScheduled = isScheduled
            return this
        }

        /**
         * Both booleans fall back to false, but any unset lateinit value (taskNumber, taskStatus,
         * displayText, serviceType) makes this call throw.
         */
        fun build(): TaskDetailViewModel {
            return TaskDetailViewModel(taskNumber, taskStatus, displayText, navigationAddress,
                    isHighPriority, serviceType, isScheduled)
        }
    }
}
