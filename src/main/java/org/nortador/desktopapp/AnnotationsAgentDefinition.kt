/*
 * Koin definition that assembles an AnnotationsAgent from the scope: six annotation use cases, for
 * show, hide, undo, clear, pen color and tool changes, plus the remote config.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.AnnotationsAgent
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsToolUseCase
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase

object AnnotationsAgentDefinition : Function2<Scope, ParametersHolder, AnnotationsAgent> {
  /**
   * Parameters are ignored; every dependency is resolved from the scope at call time in the
   * constructor's argument order, so a missing binding makes the whole call fail.
   */
  override fun invoke(
    scope: Scope,
    parametersHolder: ParametersHolder
  ): AnnotationsAgent = AnnotationsAgent(
    scope.get<ShowAnnotationsUseCase>(),
    scope.get<HideAnnotationsUseCase>(),
    scope.get<UndoAnnotationsUseCase>(),
    scope.get<ClearAnnotationsUseCase>(),
    scope.get<ChangeAnnotationsPenColorUseCase>(),
    scope.get<ChangeAnnotationsToolUseCase>(),
    scope.get<RemoteConfig>()
  )
}
