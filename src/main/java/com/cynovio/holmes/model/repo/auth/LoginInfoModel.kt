/*
 * Stores one saved login per username in the LoginInfo table, with its database prefix and device
 * identifier.
 */
package com.cynovio.holmes.model.repo.auth

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "LoginInfo")
class LoginInfoModel {

    @DatabaseField(id = true, columnName = "username")
    lateinit var username: String
    @DatabaseField
    lateinit var password: String
    @DatabaseField
    lateinit var dbPrefix: String
    @DatabaseField
    lateinit var deviceIdentifier: String

    /**
     * The no-arg constructor lets ORMLite build rows before it fills the lateinit fields; reading
     * one still unset throws.
     */
    constructor()
    constructor(username: String, password: String, dbPrefix: String, deviceIdentifier: String) {
        this.username = username
        this.password = password
        this.dbPrefix = dbPrefix
        this.deviceIdentifier = deviceIdentifier
    }
}
