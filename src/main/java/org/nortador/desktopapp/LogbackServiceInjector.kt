package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.desktopapp.log.LogbackService

/**
 * params is captured here, but the service is resolved only when value is first read, so Koin must
 * be started by then.
 */
class LogbackServiceInjector(params: Any?) : KoinComponent {
    // Lazy by default, will resolve dependency when value first accessed
    val value: LogbackService by inject { parametersOf(params) }
}
