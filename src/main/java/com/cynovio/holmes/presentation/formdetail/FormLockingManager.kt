/*
 * Tracks which form locks apply to each form section and passes lock changes on to that section's
 * widgets. On construction it builds one lock collection per section, keyed by form id and header
 * id. It then seeds those collections from e-signature fields that already hold a value and whose
 * lock type is locking. Lock created and removed events from the shared event bus update the
 * matching collections and are forwarded to the cached widget lists. Events arrive only between
 * startEventListeners and stopEventListeners.
 */
package com.cynovio.holmes.presentation.formdetail

import android.text.TextUtils
import android.util.SparseArray

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.function.Consumer
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.LockFieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockCreatedEvent
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockRemovedEvent
import com.cynovio.holmes.presentation.taskdetail.model.FormLock
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.widget.FormWidget
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class FormLockingManager(formSections: SparseArray<FormSectionModel>) {
    private val eventBus: EventBus = EventBusFactory.getInstance().eventBus
    /**
     * Keyed by FormLockCollection.getKey; also serves as the monitor that serialises the two event
     * handlers.
     */
    private val formLocks: MutableMap<String, FormLockCollection> = HashMap()
    /**
     * Keyed by headerId; each section that has a form starts with an empty list until cacheWidgets
     * replaces it.
     */
    private val formWidgets: SparseArray<List<FormWidget>>

    private fun retrieveFormSectionLocks(formSection: FormSectionModel) {
        for (formField in formSection.formFields!!) {
            val lockFieldType = LockFieldType.fromInt(formField.lockFieldType)
            val isSignatureWithValue = isSignatureWithValue(formField)
            if (isSignatureWithValue && lockFieldType.isLocking) {
                val lock = FormLock.Builder()
                        .setFormId(formField.form!!.formMobileId)
                        .setHeaderId(formSection.headerId)
                        .setLockFieldType(lockFieldType)
                        .build()
                performFormLockOperation(lock, AddFormLockOperation(lock))
            }
        }
    }

    // Applies the operation to every collection the lock affects: its header, its form,
    // or all collections when the lock sits above form level.
    private fun performFormLockOperation(formLock: FormLock, operation: Consumer<FormLockCollection>) {
        for (formLockCollection in formLocks.values) {
            // E.g. a HEADER lock with headerId 3 reaches only collections whose headerId is 3, and
            // a FORM lock reaches only those sharing its formId.
            val lockForSection = LockFieldType.HEADER == formLock.lockFieldType && formLockCollection.headerId == formLock.headerId
            val lockForForm = LockFieldType.FORM == formLock.lockFieldType && formLockCollection.formId == formLock.formId
            // Any lock type whose intValue exceeds FORM's reaches every collection, whatever its
            // ids.
            val lockAtFormHierarchy = formLock.lockFieldType!!.intValue > LockFieldType.FORM.intValue
            if (lockForSection || lockForForm || lockAtFormHierarchy) {
                operation.accept(formLockCollection)
            }
        }
    }

    /**
     * Curried: given a lock, returns a consumer that adds it to a collection; being a set, a
     * repeated equal lock is stored once.
     */
    private val AddFormLockOperation = { formLock: FormLock ->
        Consumer { formLocCollection: FormLockCollection -> formLocCollection.addLock(formLock) }
    }

    private val RemoveFormLockOperation = { formLock: FormLock ->
        Consumer { formLockCollection: FormLockCollection -> formLockCollection.removeLock(formLock) }
    }

    private fun isSignatureWithValue(formField: FormField): Boolean {
        val esignature = FieldType.ESIGNATURE.intValue == formField.type
        // A field counts as filled when either mobileValue or value is non-empty.
        val nonEmpty = !(TextUtils.isEmpty(formField.mobileValue) && TextUtils.isEmpty(formField.value))
        return esignature && nonEmpty
    }

    fun initWidgetLocks(formWidget: FormWidget) {
        val key = FormLockCollection.getKey(formWidget.formId, formWidget.headerId)
        // Hands the widget the collection's own mutable set, so later lock events show through it;
        // null when no collection exists for that form and header.
        formWidget.affectingLocks = formLocks[key]?.formLocks
    }

    internal fun cacheWidgets(headerId: Int, formWidgets: List<FormWidget>) {
        this.formWidgets.put(headerId, formWidgets)
    }

    @Subscribe
    fun onLockCreatedEvent(event: LockCreatedEvent) {
        // Holding the lock keeps a create and a remove from interleaving their collection updates
        // and widget notifications.
        synchronized(formLocks) {
            val formLock = event.formLock
            performFormLockOperation(formLock, AddFormLockOperation(formLock))
            var consumer = Consumer<List<FormWidget>> {
                it.forEach { it.onLockCreated(event) }
            }
            // Every cached widget list is notified, not only those whose collection the lock
            // affected.
            CollectionUtil.forEach(formWidgets, consumer)
        }
    }

    @Subscribe
    fun onLockRemovedEvent(event: LockRemovedEvent) {
        synchronized(formLocks) {
            val formLock = event.formLock
            performFormLockOperation(formLock, RemoveFormLockOperation(formLock))
            var consumer = Consumer<List<FormWidget>> {
                it.forEach { it.onLockRemoved(event) }
            }
            CollectionUtil.forEach(formWidgets, consumer)
        }
    }

    internal fun startEventListeners() {
        // After registration the bus delivers events to the @Subscribe handlers above.
        eventBus.register(this)
    }

    internal fun stopEventListeners() {
        eventBus.unregister(this)
    }

    private class FormLockCollection(val formId: Int, val headerId: Int) {
        val formLocks: MutableSet<FormLock>

        val key: String
            get() = FormLockCollection.getKey(formId, headerId)

        init {
            formLocks = HashSet()
        }

        fun addLock(formLock: FormLock) {
            formLocks.add(formLock)
        }

        fun removeLock(formLock: FormLock) {
            formLocks.remove(formLock)
        }

        companion object {
            fun getKey(formId: Int?, headerId: Int): String {
                // Joins the ids with a separator, e.g. formId 12 and headerId 3 give "12:3"; a
                // null formId gives "null:3".
                return formId?.toString() + ":" + headerId.toString()
            }
        }
    }

    init {
        formWidgets = SparseArray()
        CollectionUtil.forEach(formSections, Consumer<FormSectionModel> { formSection ->
            val formField = CollectionUtil.getFirst(formSection.formFields)
            if (formField != null && formField.form != null) {
                val formLockCollection = FormLockCollection(formField.form!!.formMobileId, formSection.headerId)
                formLocks.put(formLockCollection.key, formLockCollection)
                formWidgets.put(formSection.headerId, ArrayList())
            }
        })

        // Runs only after every collection exists, so a lock found in one section can also reach
        // collections of sections later in the array.
        CollectionUtil.forEach(formSections, Consumer<FormSectionModel> { formSection -> retrieveFormSectionLocks(formSection) })
    }
}
