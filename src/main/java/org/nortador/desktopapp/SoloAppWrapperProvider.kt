/*
 * Exposes a SoloAppWrapper from Koin, with the constructor argument passed as an injection
 * parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class SoloAppWrapperProvider(params: Any?) : KoinComponent {

    val value: SoloAppWrapper by inject { parametersOf(params) }
}
