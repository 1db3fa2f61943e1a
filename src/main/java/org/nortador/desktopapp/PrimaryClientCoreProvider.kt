/*
 * Defers fetching the scope's ClientCore until invoked, then casts it to PrimaryClientCore,
 * throwing ClassCastException otherwise.
 */
package org.nortador.desktopapp

import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.PrimaryClientCore

internal class PrimaryClientCoreProvider(private val scope: Scope) : () -> PrimaryClientCore {
    override fun invoke(): PrimaryClientCore = scope.get<ClientCore>() as PrimaryClientCore
}
