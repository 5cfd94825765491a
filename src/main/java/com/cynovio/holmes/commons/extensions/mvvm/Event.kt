package com.cynovio.holmes.commons.extensions.mvvm

/**
 * Marks a value that is delivered once to its handlers and then cleared.
 */
interface Event
