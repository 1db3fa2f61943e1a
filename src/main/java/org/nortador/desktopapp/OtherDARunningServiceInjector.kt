package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.desktopapp.service.OtherDARunningService

/**
 * params is captured here, but the OtherDARunningService is resolved only when value is first
 * read, so Koin must be started by then.
 */
class OtherDARunningServiceInjector(params: Any?) : KoinComponent {
    // Lazy by default, will resolve dependency when value first accessed
    val value: OtherDARunningService by inject { parametersOf(params) }
}
