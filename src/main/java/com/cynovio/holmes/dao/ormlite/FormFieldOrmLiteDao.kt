/*
 * Keeps form fields in an ORMLite table and matches incoming fields against rows already stored
 * under the same web id. save picks insert or update from mobileFieldId and id, borrowing the
 * stored row's mobileFieldId when a web id matches. create instead writes the field's attachment,
 * and that attachment's captured location, through the other two DAOs before the field row. Both
 * paths call objectToString on the field before any write, and updateNoRecurse does the same for
 * each field inside one batch.
 */
package com.cynovio.holmes.dao.ormlite

import android.text.TextUtils
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.model.repo.FormField
import com.j256.ormlite.dao.Dao
import java.sql.SQLException

class FormFieldOrmLiteDao(private val fieldDao: Dao<FormField, Int>, private val taskAttachmentDao: TaskAttachmentDao,
		private val addressDao: AddressDao) : FormFieldDao {

	@Throws(SQLException::class, DataNotFoundException::class)
	override operator fun get(id: Int): FormField {
		val field = find(id = id)
		if (field != null) {
			return field
		} else {
			throw DataNotFoundException("No FormField with ID $id is found")
		}
	}

	@Throws(SQLException::class)
	override fun find(id: Int): FormField? {
		return fieldDao.queryForId(id)
	}

	@Throws(SQLException::class)
	override fun findAll(): List<FormField> {
		return fieldDao.queryForAll()
	}

	@Throws(SQLException::class)
	override fun findFieldFromForms(formIds: List<String>, fieldId: String): FormField? {
		// A null or empty fieldId returns null without querying.
		if (!TextUtils.isEmpty(fieldId)) {
			val builder = fieldDao.queryBuilder()
			// Matches fieldId within any of the given forms; if several forms hold that fieldId,
			// queryForFirst returns just one of them.
			builder.where().eq("fieldId", fieldId).and().`in`("formId", formIds)
			return builder.queryForFirst()
		} else {
			return null
		}
	}

	@Throws(SQLException::class)
	override fun delete(src: FormField): Int {
		return fieldDao.delete(src)
	}

	@Throws(SQLException::class)
	override fun save(src: FormField) {
		if (src.templateFieldId == null) {
			Logger.w(TAG, "No template field for field ([label|id]) [" + src.label + "|" + src.id + "]")
		}

		src.objectToString()

		// Example: mobileFieldId 0 and id "A7" with a stored row whose mobileFieldId is 12 gives
		// src 12, and update rewrites row 12; with no stored match the field is inserted instead.
		if (src.mobileFieldId == 0 && src.id != null) {
			val field = findByWebId(src.id)
			if (field != null) {
				src.mobileFieldId = field.mobileFieldId
				fieldDao.update(src)
			} else {
				fieldDao.create(src)
			}
		} else if (src.mobileFieldId == 0 && src.id == null) {
			fieldDao.create(src)
		} else {
			// A nonzero mobileFieldId is taken to name an existing row and is updated directly.
			fieldDao.update(src)
		}
	}

	@Throws(SQLException::class)
	override fun save(src: List<FormField>) {
		src.forEach { save(it) }
	}

	@Throws(SQLException::class)
	override fun create(field: FormField) {
		field.objectToString()
		val attachment = field.attachment
		// The location and then the attachment are written before the field row, so both are
		// stored by the time the field is created.
		if (attachment != null) {
			val capturedLocation = attachment.capturedLocation
			if (capturedLocation != null)
				addressDao.create(capturedLocation)
			taskAttachmentDao.create(attachment)
		}
		if (field.templateFieldId == null) {
			Logger.w(TAG, "No template field for field ([label|id]) [" + field.label + "|" + field.id + "]")
		}

		fieldDao.create(field)
	}

	@Throws(SQLException::class)
	override fun updateNoRecurse(fields: List<FormField>) {
		try {
			// All updates run as one ORMLite batch; any exception is rethrown as an SQLException
			// carrying only the message.
			fieldDao.callBatchTasks<Any> {
				fields.forEach {
					it.objectToString()
					it.refDataValue
					fieldDao.update(it)
				}
			}
		} catch (e: Exception) {
			throw SQLException(e.message)
		}

	}

	@Throws(SQLException::class)
	private fun findByWebId(id: String?): FormField? {
		// A null or empty web id returns null without querying.
		if (!TextUtils.isEmpty(id)) {
			return fieldDao.queryBuilder().where().eq("id", id).queryForFirst()
		} else {
			return null
		}
	}

	companion object {
		private val TAG = "FormFieldOrmLiteDao"
	}
}
