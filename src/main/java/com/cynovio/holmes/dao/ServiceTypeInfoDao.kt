package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.ServiceTypeInfo

/**
 *
 *
 * ServiceTypeInfoDao for repository ServiceTypeInfo
 */
interface ServiceTypeInfoDao : DaoTemplate<ServiceTypeInfo, Int>
