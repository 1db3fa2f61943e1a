/*
 * Builds an AnnotationsAgent in the shape of a Koin definition function. It resolves six
 * annotation use cases and RemoteConfig from the supplied scope and hands them to the agent's
 * constructor. The ParametersHolder is never read. A missing registration makes the matching
 * scope.get call throw, so all seven types must be registered in Koin before this runs.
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

class AnnotationsAgentSingle :
  (Scope, ParametersHolder) -> AnnotationsAgent {

  override fun invoke(scope: Scope, parameters: ParametersHolder): AnnotationsAgent {
    val showAnnotationsUseCase = scope.get<ShowAnnotationsUseCase>()
    val hideAnnotationsUseCase = scope.get<HideAnnotationsUseCase>()
    val undoAnnotationsUseCase = scope.get<UndoAnnotationsUseCase>()
    val clearAnnotationsUseCase = scope.get<ClearAnnotationsUseCase>()
    val changeAnnotationsPenColorUseCase = scope.get<ChangeAnnotationsPenColorUseCase>()
    val changeAnnotationsToolUseCase = scope.get<ChangeAnnotationsToolUseCase>()
    val remoteConfig = scope.get<RemoteConfig>()

    // The arguments are positional, so this order must match the AnnotationsAgent constructor:
    // show, hide, undo, clear, pen color, tool, then remote config.
    return AnnotationsAgent(
      showAnnotationsUseCase,
      hideAnnotationsUseCase,
      undoAnnotationsUseCase,
      clearAnnotationsUseCase,
      changeAnnotationsPenColorUseCase,
      changeAnnotationsToolUseCase,
      remoteConfig
    )
  }
}
