/*
 * Records the last version number for each entity type key; both fields default to null.
 */
package com.cynovio.holmes.model.repo.refdata

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "dataLog")
class DataLog(@DatabaseField(id = true)
              var entityType: Int? = null, @DatabaseField
              var lastVersion: Int? = null)
