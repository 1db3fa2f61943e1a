/*
 * Exposes a CrashReporterPostInitializationSetup from Koin, passing the constructor argument along
 * as its injection parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup

class CrashReporterPostInitializationSetupProvider(params: Any?): KoinComponent {

    /**
     * Resolved lazily, on first read, so Koin must already be started by then.
     */
    val value: CrashReporterPostInitializationSetup by inject { parametersOf(params) }
}
