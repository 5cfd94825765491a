/*
 * Relays About screen clicks to the navigator and fills the view on start. Construction registers
 * it as the view's presenter, so creating it connects the two. Tapping the version opens the
 * license list, and stop does nothing.
 */
package com.cynovio.holmes.presentation.about

/**
 * Presenter for the [AboutFragment]
 */

class AboutPresenter(view: AboutContract.View, navigator: AboutContract.Navigator) : AboutContract.Presenter {

    private val view: AboutContract.View
    private val navigator: AboutContract.Navigator

    init {
        this.view = view
        this.navigator = navigator

        // The view's click listeners reach this presenter only after this assignment.
        this.view.presenter = this
    }

    override fun showTermsAndConditions() {
        navigator.showTermsAndConditions()
    }

    override fun showPrivacyPolicy() {
        navigator.showPrivacyPolicyScreen()
    }

    override fun showCormantWebsite() {
        navigator.showCormantWebsite()
    }

    override fun showPowerformWebsite() {
        navigator.showPowerformWebsite()
    }

    override fun appVersionClicked() {
        navigator.showLicenses()
    }

    override fun start() {
        view.showApplicationVersion()
        view.showDebugMode()
    }

    override fun stop() {
        /* Do nothing */
    }
}
