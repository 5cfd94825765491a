/*
 * Base for the older services, giving them the application context, settings and session
 * preferences, and DAO factories built from the current session's agent or tenant. The factory
 * getters run on each access, so they return null until both a context and an agent id exist, and
 * they follow any later change to the agent id.
 */
package com.cynovio.holmes.service

import android.content.Context
import android.content.res.Resources
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.dao.ormlite.OrmLiteDaoFactory
import com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication

@Deprecated("Move all services to usecase")
abstract class HolmesService {

    val context: Context? = LocationAwareApplication.context

    val settingsPreferences: SettingsDataSource = SettingsLocalDataSource.getInstance()
    val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(context)

    val daoFactory: DaoFactory? get() {
        val agentId = sessionPreferences.agentId


        if (context == null || agentId == null) {
            return null
        }

        return OrmLiteDaoFactory.getInstance(context, agentId)
    }

    val referenceDaoFactory: RefDataOrmLiteDaoFactory? get() {
        val agentId = sessionPreferences.agentId

        if (context == null || agentId == null) {
            return null
        }

        // The agent id only gates access; the factory is obtained per tenant id, which must be set
        // whenever an agent id is.
        return RefDataOrmLiteDaoFactory.getInstance(context, sessionPreferences.tenantId!!)
    }

    /**
     * Throws if the application context is null.
     */
    val resource: Resources get() = context!!.resources
}
