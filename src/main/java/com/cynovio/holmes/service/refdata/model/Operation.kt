package com.cynovio.holmes.service.refdata.model

/**
 * Sync log operation code as sent by the server (3 = delete).
 */
typealias Operation = Int
