/*
 * Read-only container for one configuration set: a last-modified date, a Setup, and nullable lists
 * of service groups, templates, task screens, web views, service types and task statuses. Every
 * property is a val fixed at null in its declaration, so nothing in this class can set them.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.repo.WebView
import java.util.Date

class ConfigBundle {
    val lastModified: Date? = null
    val serviceGroups: List<ServiceGroup>? = null
    val templates: List<Template>? = null
    val taskScreens: List<TaskScreen>? = null
    val webViews: List<WebView>? = null
    val setup: Setup? = null
    val serviceTypes: List<ServiceType>? = null
    val taskStatuses: List<TaskStatus>? = null
}
