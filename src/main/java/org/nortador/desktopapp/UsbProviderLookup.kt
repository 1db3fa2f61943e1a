/*
 * Defers a USBProvider lookup by capturing a scope, an optional qualifier and an optional
 * parameter supplier for scope.get.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBProvider

class UsbProviderLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> USBProvider {
    /**
     * Nothing is cached, so every invocation repeats the lookup.
     */
    override fun invoke(): USBProvider = scope.get(qualifier, parameters)
}
