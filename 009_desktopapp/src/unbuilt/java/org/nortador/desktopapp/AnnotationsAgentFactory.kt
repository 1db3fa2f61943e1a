/*
 * Builds an AnnotationsAgent from seven dependencies resolved from the given Koin scope: six
 * annotation use cases (show, hide, undo, clear, pen color, tool) and the remote config. The
 * parameters holder is ignored. The declared return type is Any, so callers must know the concrete
 * type.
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

class AnnotationsAgentFactory: (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        // Arguments are positional, so their order must match the AnnotationsAgent constructor.
        // Each scope.get fails if the scope has no definition for that type, so every dependency
        // must be registered before this runs.
        return AnnotationsAgent(
            scope.get<ShowAnnotationsUseCase>(),
            scope.get<HideAnnotationsUseCase>(),
            scope.get<UndoAnnotationsUseCase>(),
            scope.get<ClearAnnotationsUseCase>(),
            scope.get<ChangeAnnotationsPenColorUseCase>(),
            scope.get<ChangeAnnotationsToolUseCase>(),
            scope.get<RemoteConfig>()
        )
    }
}
