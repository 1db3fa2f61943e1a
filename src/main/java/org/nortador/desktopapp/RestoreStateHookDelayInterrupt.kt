/*
 * Each call resolves RestoreStateHook from the held scope at that moment, then calls
 * interruptDelay on it.
 */
package org.nortador.desktopapp

import org.koin.core.scope.Scope
import org.nortador.desktopapp.startup.impl.RestoreStateHook

internal class RestoreStateHookDelayInterrupt(private val thisFactory: Scope) : () -> Unit {
    override fun invoke() {
        thisFactory.get<RestoreStateHook>().interruptDelay()
    }
}
