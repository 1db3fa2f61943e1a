/*
 * Lazily resolves an Any from Koin on first read of value, passing params as its parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class KoinParameterInjector(params: Any?) : KoinComponent {
    val value by inject<Any>(parameters = { parametersOf(params) })
}
