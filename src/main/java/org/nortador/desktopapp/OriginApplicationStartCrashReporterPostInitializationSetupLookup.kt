/*
 * Resolves the crash reporter's post-initialization setup from Koin each time it is called, so the
 * lookup can wait until the value is needed.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup

class OriginApplicationStartCrashReporterPostInitializationSetupLookup(
  private val thisInject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> CrashReporterPostInitializationSetup {
  /**
   * A scoped component resolves from its own scope, any other component from the root scope; a
   * null qualifier asks for the unnamed definition.
   */
  override fun invoke() =
    if (thisInject is KoinScopeComponent) thisInject.scope.get<CrashReporterPostInitializationSetup>(qualifier = qualifier, parameters = parameters)
    else thisInject.getKoin().scopeRegistry.rootScope.get<CrashReporterPostInitializationSetup>(qualifier = qualifier, parameters = parameters)
}
