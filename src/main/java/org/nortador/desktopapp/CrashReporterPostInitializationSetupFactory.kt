/*
 * Creates a CrashReporterPostInitializationSetup from the scope's CrashReporter and GetDeviceId,
 * so both must be resolvable wherever this definition is invoked; the supplied parameters are
 * ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.device.GetDeviceId

/**
 * The object's function type matches the shape of a Koin definition.
 */
internal object CrashReporterPostInitializationSetupFactory : (Scope, ParametersHolder) -> CrashReporterPostInitializationSetup {
    override fun invoke(scope: Scope, params: ParametersHolder): CrashReporterPostInitializationSetup {
        return CrashReporterPostInitializationSetup(
            scope.get<CrashReporter>(),
            scope.get<GetDeviceId>()
        )
    }
}
