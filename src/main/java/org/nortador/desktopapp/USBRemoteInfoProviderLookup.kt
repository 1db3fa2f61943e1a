/*
 * Provides USBRemoteInfoProvider on demand by asking a captured Koin scope each time the function
 * is invoked.
 */
package org.nortador.desktopapp

import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider

class USBRemoteInfoProviderLookup(
   private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0 <USBRemoteInfoProvider> {
    override fun invoke(): USBRemoteInfoProvider {
        // The qualifier and parameter supplier pass through unchanged; an unmatched lookup makes
        // Koin throw.
        return scope.get<USBRemoteInfoProvider>(
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
