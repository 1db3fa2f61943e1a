/*
 * Builds StateHandler for Koin by resolving all four collaborators eagerly from the scope. Each
 * one must already be resolvable, or construction fails.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.StateHandler

internal object StateHandlerDefinition : (Scope, ParametersHolder) -> StateHandler {
  override fun invoke(single: Scope, it: ParametersHolder): StateHandler {
    return StateHandler(
      oAuth2Helper = single.get(),
      tokenDataDao = single.get(),
      logbackService = single.get(),
      cognitoHelper = single.get(),
    )
  }
}
