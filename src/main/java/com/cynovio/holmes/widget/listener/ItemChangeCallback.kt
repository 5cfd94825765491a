package com.cynovio.holmes.widget.listener

/**
 * Receives the position that ItemSelectedListener reports for a selected item.
 */
interface ItemChangeCallback {

    fun setValue(position: Int)
}
