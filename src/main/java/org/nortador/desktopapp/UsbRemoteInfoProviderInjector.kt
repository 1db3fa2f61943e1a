/*
 * Resolves USBRemoteInfoProvider from the held Koin scope each time invoke runs, forwarding the
 * stored qualifier and optional parameter supplier; the provider is looked up at call time, not at
 * construction.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider

public class UsbRemoteInfoProviderInjector(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
  public override fun `invoke`(): Any = scope.get(USBRemoteInfoProvider::class, qualifier,
      parameters)
}
