package com.cynovio.holmes.presentation

/**
 * The list divider of presentation.nav, under the name the screens of this package use.
 */
typealias DividerItemDecoration = com.cynovio.holmes.presentation.nav.DividerItemDecoration
