/*
 * Declares a callback-based template field lookup plus a default suspending wrapper over it.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TemplateField
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface TemplateFieldDataSource {

    fun findTemplateFields(templateIds: List<String>, callback: LoadDataCallback<List<TemplateField>>)

    suspend fun findTemplateFieldRefDataSuspending(templateIds: List<String>): List<TemplateField> {
        // Suspends until findTemplateFields calls back: null data resumes with an empty list, and
        // a failure is rethrown to the caller. The callback must fire exactly once, because a
        // second resume throws IllegalStateException and no call never resumes.
        return suspendCoroutine { continuation ->
            findTemplateFields(templateIds, object : LoadDataCallback<List<TemplateField>> {
                override fun onSuccess(data: List<TemplateField>?) {
                    continuation.resume(data ?: listOf())
                }

                override fun onFailure(e: Exception) {
                    continuation.resumeWithException(e)
                }
            })
        }
    }
}
