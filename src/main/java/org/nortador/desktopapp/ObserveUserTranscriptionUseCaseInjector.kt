/*
 * Resolves ObserveUserTranscriptionUseCase from the held Koin scope whenever invoke is called,
 * passing the stored qualifier and optional parameter supplier; the lookup is deferred, and its
 * result follows the scope's definition.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

public class ObserveUserTranscriptionUseCaseInjector(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
  public override fun `invoke`(): Any = scope.get(ObserveUserTranscriptionUseCase::class, qualifier,
      parameters)
}
