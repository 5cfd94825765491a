/*
 * Copies a service type's id and name, plus its group's color and name; both group fields are null
 * when the type has no group.
 */
package com.cynovio.holmes.presentation.servicetype.model

import com.cynovio.holmes.model.repo.ServiceType

data class ServiceTypeViewModel(
        val id: String,
        val name: String?,
        val groupColor: String?,
        val groupName: String?
) {

    constructor(serviceType: ServiceType) : this(
            serviceType.id,
            serviceType.name,
            serviceType.group?.backgroundColor,
            serviceType.group?.name)
}
