/*
 * Keeps the generic type List<TaskActionUpdateDetail> available at runtime by subclassing Guava's
 * TypeToken.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.google.common.reflect.TypeToken

internal class TaskActionUpdateDetailListToken : TypeToken<List<TaskActionUpdateDetail>>() {

}
