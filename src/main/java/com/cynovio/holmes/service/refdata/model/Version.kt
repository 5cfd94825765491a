package com.cynovio.holmes.service.refdata.model

/**
 * Sync log version number as sent by the server.
 */
typealias Version = Long
