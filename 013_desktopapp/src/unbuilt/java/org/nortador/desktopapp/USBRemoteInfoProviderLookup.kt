/*
 * Turns a Koin scope, an optional qualifier and an optional parameter factory into a no-argument
 * function that returns a USBRemoteInfoProvider.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider

/**
 * Koin lookup helper for [USBRemoteInfoProvider].
 */
class USBRemoteInfoProviderLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> USBRemoteInfoProvider {
    /**
     * Looks the instance up through the scope on every call; the qualifier and parameters may both
     * be null.
     */
    override fun invoke(): USBRemoteInfoProvider = scope.get(qualifier, parameters)
}
