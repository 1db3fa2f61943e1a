/*
 * Builds a CrashReporterPostInitializationSetup from two dependencies resolved out of the Koin
 * scope it is invoked with.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.device.GetDeviceId

internal object CrashReporterPostInitializationSetupFactory : (Scope, ParametersHolder) -> CrashReporterPostInitializationSetup {
    override fun invoke(scope: Scope, params: ParametersHolder): CrashReporterPostInitializationSetup {
        // Each get throws if its type has no definition visible from this scope, so both types
        // must be registered before this runs.
        val crashReporter = scope.get<CrashReporter>()
        val getDeviceId = scope.get<GetDeviceId>()
        return CrashReporterPostInitializationSetup(crashReporter, getDeviceId)
    }
}
