/*
 * Orders forms by ascending sequence number, so lower sequences come first.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.Form

import java.util.Comparator

class FormComparator : Comparator<Form> {
    override fun compare(lhs: Form, rhs: Form): Int {
        return lhs.sequence - rhs.sequence
    }
}
