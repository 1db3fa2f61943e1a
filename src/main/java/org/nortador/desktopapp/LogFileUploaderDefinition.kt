/*
 * Koin definition that builds a LogFileUploader from six scope.get() calls, each typed by
 * inference from the constructor parameter in the same position; parameters are ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.log.LogFileUploader

internal class LogFileUploaderDefinition : (Scope, ParametersHolder) -> LogFileUploader {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LogFileUploader {
        // The number of calls must match the constructor's parameter count.
        return LogFileUploader(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
