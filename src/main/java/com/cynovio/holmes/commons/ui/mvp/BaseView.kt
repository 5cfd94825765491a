/*
 * Ties an MVP view to its presenter of type T, which may be null.
 */
package com.cynovio.holmes.commons.ui.mvp

interface BaseView<T> {
    var presenter: T?
}
