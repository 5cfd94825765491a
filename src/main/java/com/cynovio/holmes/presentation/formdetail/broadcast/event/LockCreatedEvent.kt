/*
 * Event object that carries the FormLock which was created.
 */
package com.cynovio.holmes.presentation.formdetail.broadcast.event

import com.cynovio.holmes.presentation.taskdetail.model.FormLock

class LockCreatedEvent(val formLock: FormLock)
