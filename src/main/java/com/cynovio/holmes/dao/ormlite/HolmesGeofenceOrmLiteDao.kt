/*
 * Gives access to geofences stored in ORMLite under a string id. findAll returns every row, save
 * of a single geofence inserts or updates it by id, and delete removes the row with the geofence's
 * id.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.HolmesGeofenceDao
import com.cynovio.holmes.model.repo.HolmesGeofence
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class HolmesGeofenceOrmLiteDao(private val holmesGeofenceDao: Dao<HolmesGeofence, String>) : HolmesGeofenceDao {

	@Throws(SQLException::class, DataNotFoundException::class)
	override operator fun get(id: String): HolmesGeofence {
		throw NotImplementedException("Method not yet implemented")
	}

	@Throws(SQLException::class)
	override fun find(id: String): HolmesGeofence? {
		throw NotImplementedException("Method not yet implemented")
	}

	@Throws(SQLException::class)
	override fun findAll(): List<HolmesGeofence> {
		return holmesGeofenceDao.queryForAll()
	}

	@Throws(SQLException::class)
	override fun save(src: HolmesGeofence) {
		// Inserts when no row has this id, otherwise updates that row.
		holmesGeofenceDao.createOrUpdate(src)
	}

	@Throws(SQLException::class)
	override fun save(src: List<HolmesGeofence>) {
		throw NotImplementedException("Method not yet implemented")
	}

	@Throws(SQLException::class)
	override fun delete(src: HolmesGeofence): Int {
		// Only src.id is used; the result is the number of rows removed, 0 if none matched.
		return holmesGeofenceDao.deleteById(src.id)
	}

	@Throws(SQLException::class)
	override fun create(src: HolmesGeofence) {
		throw NotImplementedException("Method not yet implemented")
	}
}
