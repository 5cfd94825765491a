package com.cynovio.holmes.presentation.config.event

/**
 * Marker interface with no members, posted to start the config bundle download screen.
 */
interface ConfigBundleDownloadEvent
