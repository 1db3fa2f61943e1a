/*
 * Exposes a LogbackService from Koin, forwarding the constructor argument as its injection
 * parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.desktopapp.log.LogbackService

class LogbackServiceProvider(params: Any?) : KoinComponent {

    /**
     * The lookup runs once, on first access.
     */
    val value: LogbackService by inject { parametersOf(params) }

}
