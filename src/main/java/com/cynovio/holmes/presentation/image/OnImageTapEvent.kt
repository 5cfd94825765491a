/*
 * Marker type; instances posted on the bus toggle the viewer bars.
 */
package com.cynovio.holmes.presentation.image

interface OnImageTapEvent
