package com.cynovio.holmes.model

/**
 * Level an audit log entry belongs to; stored by name in the auditLog table and sent as such.
 */
enum class AuditLevel {
    Task
}
