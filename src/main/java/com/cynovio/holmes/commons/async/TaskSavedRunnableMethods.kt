package com.cynovio.holmes.commons.async

/**
 * What a [TaskSaveRunnable] may call on the task it belongs to.
 */
interface TaskSavedRunnableMethods<T> {

    var result: T?

    fun setSaveDbThread(currentThread: Thread)

    fun handleSaveDbState(state: Int)
}
