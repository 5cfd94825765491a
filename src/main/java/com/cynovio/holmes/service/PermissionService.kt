/*
 * Answers permission questions in two ways: the screen check builds a securable key and asks the
 * user grant dao, while the messaging and web view checks walk a User's roles and grants for an
 * exact securable name. The dao is fetched once and kept in userGrantDao.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.UserGrantDao
import com.cynovio.holmes.model.repo.User
import java.sql.SQLException
import java.text.MessageFormat

@Deprecated("")
class PermissionService : HolmesService() {

    private var userGrantDao: UserGrantDao? = null

    private val userGrantDaoLazy: UserGrantDao
        get() {
            // Fetched on first use and reused afterwards; while daoFactory yields null, each call
            // tries again.
            if (userGrantDao == null) {
                userGrantDao = daoFactory?.userGrantDao
            }
            return userGrantDao!!
        }

    fun hasPermissionForTaskScreen(taskScreenUrl: String, serviceTypeId: String): Boolean {
        // For tenant t1, url visit and type 7 this gives "#_SCREEN_SERVICETYPE_t1_visit_7_#".
        val securable = MessageFormat.format("#_SCREEN_SERVICETYPE_{0}_{1}_{2}_#", sessionPreferences.tenantId, taskScreenUrl, serviceTypeId)
        try {
            val userGrantDao = userGrantDaoLazy
            return userGrantDao.findBySecurable(securable)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error loading user grant.", e)
            return false
        }

    }

    fun hasPermissionForMessaging(user: User): Boolean {

        // Roles, grants and securables must all be non-null here, unlike hasPermissionForWebView,
        // which skips null entries; the match is exact and case-sensitive.
        for (role in user.roles!!) {
            for (grant in role.grants!!) {
                if (grant.securable!!.contentEquals("Messaging")) {
                    return true
                }
            }
        }

        return false
    }

    fun hasPermissionForWebView(user: User): Boolean {

        if (user.roles != null) {

            for (role in user.roles!!) {

                if (role?.grants != null) {

                    for (grant in role.grants!!) {
                        if (grant.securable != null) {
                            if (grant.securable!!.contentEquals("Web Views")) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    companion object {
        private val TAG = "PermissionService"
    }
}
