/*
 * Supplies a CrashReporter by returning CrashReporter.getInstance(); neither the Koin scope nor
 * the parameters are consulted.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter

internal object CrashReporterFactory : (Scope, ParametersHolder) -> CrashReporter {
    override fun invoke(scope: Scope, params: ParametersHolder): CrashReporter {
        return CrashReporter.getInstance()
    }
}
