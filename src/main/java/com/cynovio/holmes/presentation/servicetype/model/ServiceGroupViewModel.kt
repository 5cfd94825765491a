/*
 * Flattens a repository service group and its service types into display values, wrapping each
 * type in its own view model.
 */
package com.cynovio.holmes.presentation.servicetype.model

import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.ServiceType

data class ServiceGroupViewModel(
        val name: String?,
        val serviceTypes: List<ServiceTypeViewModel>,
        val position: Int) {

    /**
     * The position is taken from the group's sequence value.
     */
    constructor(serviceGroup: ServiceGroup, serviceTypes: List<ServiceType>) : this(
            serviceGroup.name,
            serviceTypes.map { ServiceTypeViewModel(it) },
            serviceGroup.sequence)
}
