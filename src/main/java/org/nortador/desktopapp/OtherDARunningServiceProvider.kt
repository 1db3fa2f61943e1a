/*
 * Exposes an OtherDARunningService from Koin, handing the constructor argument to its definition
 * as a parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.desktopapp.service.OtherDARunningService

class OtherDARunningServiceProvider(params: Any?) : KoinComponent {

    /**
     * The lookup happens once, on first access.
     */
    val value: OtherDARunningService by inject { parametersOf(params) }

}
