package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.HolmesGeofence

/**
 *
 *
 * HolmesGeofenceDao for repository HolmesGeofence
 */
interface HolmesGeofenceDao : DaoTemplate<HolmesGeofence, String>
