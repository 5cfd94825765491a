/*
 * Holds an identifier and a correlation identifier, both nullable and mutable.
 */
package com.cynovio.holmes.model

class AcknowledgeTask {

    var id: String? = null
    var correlationId: String? = null

}
