package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.TaskScreen

/**
 * Task Screen comparator/sorter
 *
 * Comparing two Screen based on sequence value
 */

class TaskScreenComparator : Comparator<TaskScreen> {
    /**
     * Compare two TaskScreen sequence
     *
     * @return negative integer if first's sequence is ahead of second
     * zero if equal
     * positive integer if first's sequence behind of second
     */
    override fun compare(t1: TaskScreen, t2: TaskScreen): Int {
        // Ascending by sequence. For sequences 2 and 5 the result is -3, so the screen with
        // sequence 2 sorts first.
        return t1.sequence - t2.sequence
    }
}
