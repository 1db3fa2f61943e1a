/*
 * Wraps retrieval of a USBRemoteInfoProvider from a Koin scope in a zero-argument function, so the
 * lookup runs only when called.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider

internal class USBRemoteInfoProviderGet(
	private val scope: Scope,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?,
) : Lambda<USBRemoteInfoProvider>(0), Function0<USBRemoteInfoProvider> {
    /**
     * Uses the qualifier and parameters fixed at construction, and repeats the lookup on each
     * call.
     */
    override operator fun invoke(): USBRemoteInfoProvider = scope.get<USBRemoteInfoProvider>(
		 this.qualifier,  this.parameters
	)
}
