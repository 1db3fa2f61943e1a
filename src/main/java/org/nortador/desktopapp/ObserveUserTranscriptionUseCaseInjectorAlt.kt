/*
 * Resolves ObserveUserTranscriptionUseCase from a Koin scope on every invoke, using the stored
 * qualifier and optional parameter supplier, so resolution waits until call time and the
 * definition decides instance sharing.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

public class ObserveUserTranscriptionUseCaseInjectorAlt(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<Any> {
  public override fun `invoke`(): Any = scope.get(ObserveUserTranscriptionUseCase::class, qualifier,
      parameters)
}
