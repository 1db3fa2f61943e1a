/*
 * Lazily resolves a dependency of any type from Koin, passing the constructor argument as
 * injection parameters.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class KoinInstance(params: Any?) : KoinComponent {
	val value by inject<Any> { parametersOf(params) }
}
