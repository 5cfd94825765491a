/*
 * Looks up form data for a mobile task through the form and field DAOs: the first method turns a
 * task's forms into their mobile ids, and those ids can then be passed to the second to read one
 * field's value across those forms. SQL errors are logged and yield an empty list or null.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.util.InjectionCore
import java.sql.SQLException

@Deprecated("")
class FormService : HolmesService() {

    private val TAG = FormService::class.java.simpleName

    private val templateService = TemplateService()
    private val useCaseHandler = InjectionCore.provideUseCaseHandler()

    fun getFormIdsByMobileTaskId(mobileTaskId: Int?): List<String> {
        try {
            // Map each form to its mobile id
            return CollectionUtil.transform((daoFactory?.formDao?.findByMobileTaskId(mobileTaskId!!) as List<Form>?) ?: return emptyList(),
                object : Transformer<String, Form> {
                    override fun transform(objectToTransform: Form): String? {
                        return objectToTransform.formMobileId.toString()
                    }
                })
        } catch (e: SQLException) {
            Logger.e(TAG, "Error getting form ids by mobile task id.", e)
        }

        return emptyList()
    }

    fun getFormFieldValueByFormIdAndFieldId(formIds: List<String>, fieldId: String): String? {
        try {
            val field = daoFactory?.fieldDao?.findFieldFromForms(formIds, fieldId)

            if (field != null) {
                // Address fields hold JSON, so the value is parsed into an Address and its string
                // form is returned; other field types return the stored text unchanged.
                if (FieldType.ADDRESS.intValue == field.type) {
                    return GsonUtil.fromJson(field.value, Address::class.java)?.toString()
                }
                return field.value
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error getting form field value by form ids and field id.", e)
        }

        return null
    }
}
