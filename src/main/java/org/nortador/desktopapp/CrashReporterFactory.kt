/*
 * Hands Koin whatever CrashReporter.getInstance() returns, ignoring both scope and parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter

val CrashReporterFactory: (Scope, ParametersHolder) -> CrashReporter = { _, _ ->
    CrashReporter.getInstance()
}
