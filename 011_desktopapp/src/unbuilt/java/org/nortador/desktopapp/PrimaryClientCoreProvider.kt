/*
 * Supplies the scope's ClientCore, narrowed to PrimaryClientCore, as a function object.
 */
package org.nortador.desktopapp

import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.PrimaryClientCore

internal class PrimaryClientCoreProvider(private val thisSingle: Scope) : () -> PrimaryClientCore {
    /**
     * Resolves on every call, and the cast throws if ClientCore isn't PrimaryClientCore.
     */
    override fun invoke(): PrimaryClientCore = thisSingle.get<ClientCore>() as PrimaryClientCore
}
