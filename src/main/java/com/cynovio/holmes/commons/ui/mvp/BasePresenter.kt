package com.cynovio.holmes.commons.ui.mvp

/**
 * A screen's presenter: started when its view becomes active, stopped when it goes away.
 */
interface BasePresenter {

    fun start()

    fun stop()
}
