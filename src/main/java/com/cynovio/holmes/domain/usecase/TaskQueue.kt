/*
 * Tracks which mobile task ids are still being saved in one process-wide map keyed by correlation
 * id. Every access locks on the map; callers push when a save starts, pop when it ends, and peek
 * by task id.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.logs.Logger

object TaskQueue {
	private const val TAG = "TaskQueue"

	/**
	 * Pushing an existing correlation id replaces its task id.
	 */
	private val savingInProgress = mutableMapOf<String, Int>()

	fun pushTask(correlationId: String, mobileTaskId: Int) {
		synchronized(savingInProgress) {
			savingInProgress[correlationId] = mobileTaskId
		}
	}

	fun popTask(correlationId: String) {
		synchronized(savingInProgress) {
			savingInProgress.remove(correlationId)
		}
	}

	fun popAll() {
		synchronized(savingInProgress) {
			if (savingInProgress.isNotEmpty()) {
				Logger.w(TAG, "Task saving queue is not empty: ${savingInProgress.values}")
			}
			savingInProgress.clear()
		}
	}

	fun peek(mobileTaskId: Int): Boolean {
		synchronized(savingInProgress) {
			// Several correlation ids can map to one task id, so peek stays true until each of
			// them is popped.
			val result = savingInProgress.filterValues { it == mobileTaskId }
			val isSaving = if (result.isNotEmpty()) {
				Logger.d(TAG, " Task $mobileTaskId is still being saved.")
				true
			} else {
				false
			}
			return isSaving
		}
	}
}
