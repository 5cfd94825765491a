/*
 * Event carrying one Field; as a data class, it compares by that Field.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.widget.Field

data class ClearChildEvent(val formField: Field)
