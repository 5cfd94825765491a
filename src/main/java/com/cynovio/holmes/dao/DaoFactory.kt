/*
 * Gathers one accessor per data access object, so callers reach each table's DAO through a single
 * factory object. It also declares a close method.
 */
package com.cynovio.holmes.dao

/**
 *
 *
 * Data access object factory.
 */
interface DaoFactory {
    /**
     * Every property here is nullable, so each caller must check for null before using the DAO it
     * gets back.
     */
    val notificationDao: NotificationDao?
    val formDao: FormDao?
    val templateDao: TemplateDao?
    val taskDao: TaskDao?
    val fieldDao: FormFieldDao?
    val taskStatusDao: TaskStatusDao?
    val taskStatusLogDao: TaskStatusLogDao?
    val messageDao: MessageDao?
    val taskAttachmentDao: TaskAttachmentDao?
    val webViewDao: WebViewDao?
    val taskScreenDao: TaskScreenDao?
    val remarkDao: RemarkDao?
    val templateFieldDao: TemplateFieldDao?
    val templateInfoDao: TemplateInfoDao?
    val userContactDao: UserContactDao?
    val userRoleDao: UserRoleDao?
    val templateFieldRefDataDao: TemplateFieldRefDataDao?
    val userGrantDao: UserGrantDao?
    val taskAuditLogDao: TaskAuditLogDao?
    val taskActionUpdateDetailDao: TaskActionUpdateDetailDao?
    val agentGeolocationDao: AgentGeolocationDao?
    val serviceTypeDao: ServiceTypeDao?
    val serviceTypeInfoDao: ServiceTypeInfoDao?
    val serviceTypeTemplateInfoDao: ServiceTypeTemplateInfoDao?
    val agentDao: AgentDao?
    val userDao: UserDao?
    val addressDao: AddressDao?
    val holmesGeofenceDao: HolmesGeofenceDao?
    val serviceGroupDao: ServiceGroupDao?
    val photoDao: PhotoDao?
    fun close()
}
