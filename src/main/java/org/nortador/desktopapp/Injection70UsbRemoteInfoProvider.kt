/*
 * Supplies a USBRemoteInfoProvider on demand by looking it up in a captured Koin scope, so the
 * lookup can be deferred, for example inside lazy.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider

internal class Injection70UsbRemoteInfoProvider(
    private val `$this_inject`: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Lambda<USBRemoteInfoProvider>(0), Function0<USBRemoteInfoProvider> {
    /**
     * Every call repeats the scope lookup.
     */
    override fun invoke(): USBRemoteInfoProvider =
        `$this_inject`.get(USBRemoteInfoProvider::class, qualifier, parameters)
}
