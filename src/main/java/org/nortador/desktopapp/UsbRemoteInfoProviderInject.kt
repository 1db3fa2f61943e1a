/*
 * Lazily resolves USBRemoteInfoProvider: each invoke asks the captured scope by type and
 * qualifier, so this wrapper holds no instance.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider

private class UsbRemoteInfoProviderInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<USBRemoteInfoProvider> {
    override fun invoke(): USBRemoteInfoProvider = scope.get(USBRemoteInfoProvider::class, qualifier, parameters)
}
