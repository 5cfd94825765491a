/*
 * Keeps forms in an ORMLite table and passes each form's fields to a FormFieldDao. save finds the
 * local key from the web id, calls createOrUpdate, and when cascading points every field back at
 * the form before saving it. create inserts the form and then its fields, logging and skipping any
 * field that fails. delete removes a form's fields before the form row, and deleteByMobileTaskId
 * applies that to every form of a task.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.FormDao
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.model.repo.Form
import com.j256.ormlite.dao.Dao
import java.sql.SQLException

class FormOrmLiteDao(private val formDao: Dao<Form, Int>, private val fieldDao: FormFieldDao) : FormDao {

	@Throws(SQLException::class, DataNotFoundException::class)
	override operator fun get(id: Int): Form {
		val form = find(id = id)
		if (form != null) {
			return form
		} else {
			throw DataNotFoundException("No Form with ID $id is found")
		}
	}

	@Throws(SQLException::class)
	override fun find(id: Int): Form? {
		return formDao.queryForId(id)
	}

	@Throws(SQLException::class)
	override fun findAll(): List<Form> {
		return formDao.queryForAll()
	}

	@Throws(SQLException::class)
	override fun delete(src: Form): Int {
		// A null or empty field list deletes only the form row; the returned count covers form
		// rows only.
		val fields = src.fields
		if (fields != null) {
			if (!fields.isEmpty()) {
				fields.forEach { fieldDao.delete(it) }
			}
		}
		return formDao.delete(src)
	}

	@Throws(SQLException::class)
	override fun deleteByMobileTaskId(mobileTaskId: Int) {
		findByMobileTaskId(mobileTaskId).forEach { this.delete(it) }
	}

	@Throws(SQLException::class)
	override fun findByMobileTaskId(mobileTaskId: Int): List<Form> {
		val builder = formDao.queryBuilder()
		// Forms are tied to a task through the taskId column, compared against the mobile task id.
		builder.where().eq("taskId", mobileTaskId)
		return builder.query()
	}

	@Throws(SQLException::class)
	override fun findByWebFormId(webFormId: String): Form? {
		val builder = formDao.queryBuilder()
		builder.where().eq("id", webFormId)
		return formDao.queryForFirst(builder.prepare())
	}

	@Throws(SQLException::class)
	override fun save(src: Form) {
		save(src, true)
	}

	@Throws(SQLException::class)
	override fun save(form: Form, cascade: Boolean) {
		// Copying the stored formMobileId makes createOrUpdate update that row; with 0 and no
		// web-id match, a new row is inserted.
		if (form.formMobileId == 0 && form.id != null) {
			val existing = findByWebFormId(form.id!!)
			if (existing != null) {
				form.formMobileId = existing.formMobileId
			}
		}
		formDao.createOrUpdate(form)

		if (cascade) {
			// Cascading requires a non-null field list; a null list throws NullPointerException
			// after the form row is already written.
			val fields = form.fields!!
			for (field in fields) {
				// The back-reference is set after createOrUpdate, so each field points at a form
				// whose key is already set.
				field.form = form
				fieldDao.save(field)
			}
		}
	}

	@Throws(SQLException::class)
	override fun save(src: List<Form>) {
		src.forEach{ save(it) }
	}

	@Throws(SQLException::class)
	override fun create(src: Form) {
		formDao.create(src)

		val fields = src.fields
		if (fields != null) {
			for (field in fields) {
				// Each field gets its own try, so one failing field is logged and the rest are
				// still created; the form row stays.
				try {
					field.form = src
					fieldDao.create(field)
				} catch (e: Exception) {
					Logger.e(TAG, "FormOrmLiteDao - Cannot create field for task - " + e.message)
				}

			}
		}
	}

	companion object {
		private val TAG = "FormOrmLiteDao"
	}
}
