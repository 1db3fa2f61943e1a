/*
 * Builds RCUFrozenCheckHook from the key event propagator of the scope's KeyEventProcessor. It
 * also wires in the restart, USB data, crash reporting and thread dump collaborators, and passes
 * RcuFrozenExitAction as the final exit callback.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.seconds
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.usb.USBStaticDataProvider
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook

internal object RCUFrozenCheckHookFactory : (Scope, ParametersHolder) -> RCUFrozenCheckHook {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RCUFrozenCheckHook {
        // The 30-second window is fixed here and passed as 30000 ms, unlike the config-driven
        // periods used by the other hooks.
        return RCUFrozenCheckHook(
            scope.get<KeyEventProcessor>().keyEventPropagator,
            30.seconds.inWholeMilliseconds,
            scope.get<RestartFunction>(),
            scope.get<USBStaticDataProvider>(),
            scope.get<CrashReporter>(),
            scope.get<ThreadDumpRecorder>(),
            RcuFrozenExitAction
        )
    }
}
