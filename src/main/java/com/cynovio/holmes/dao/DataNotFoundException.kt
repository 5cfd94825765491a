package com.cynovio.holmes.dao

/**
 * Indicates exception if data is not found for specified data type.
 *
 */
class DataNotFoundException
/**
 * Creates new instance of exception with specified error.
 *
 * @param detailMessage error message.
 */
(detailMessage: String) : Exception(detailMessage)
