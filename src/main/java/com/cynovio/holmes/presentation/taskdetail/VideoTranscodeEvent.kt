/*
 * Declares an empty class with no fields, constructors beyond the default, or methods, so
 * instances carry no data.
 */
package com.cynovio.holmes.presentation.taskdetail

class VideoTranscodeEvent
