package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

/**
 * Wraps the given value as the single parameter for resolving the logs packager.
 */
internal class ReportToSentryLogsPackagerParameters(
    private val params: Any?,
) : () -> ParametersHolder {
    /**
     * A null value still becomes one parameter, so the holder never comes back empty.
     */
    override fun invoke(): ParametersHolder = parametersOf(params)
}
