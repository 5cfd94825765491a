/*
 * Sorts notifications newest first by comparing rhs to lhs; a null rhs dateCreated throws
 * NullPointerException.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.Notification

import java.util.Comparator

class NotificationComparator : Comparator<Notification> {
    override fun compare(lhs: Notification, rhs: Notification): Int {
        return rhs.dateCreated?.compareTo(lhs.dateCreated) ?: throw NullPointerException()
    }
}
