/*
 * Builds an AnnotationsAgent by resolving six annotation use cases and the remote configuration
 * from the given Koin scope, then passing them to the agent's constructor. The class implements a
 * plain two-argument function type over a scope and a parameters holder. Its result is typed as
 * Any, so the caller must cast it.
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

class AnnotationsAgentFactory : (Scope, ParametersHolder) -> Any {
    /**
     * Lookup parameters are ignored, and each call constructs a new agent.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val showUseCase = scope.get<ShowAnnotationsUseCase>()
        val hideUseCase = scope.get<HideAnnotationsUseCase>()
        val undoUseCase = scope.get<UndoAnnotationsUseCase>()
        val clearUseCase = scope.get<ClearAnnotationsUseCase>()
        val changePenColorUseCase = scope.get<ChangeAnnotationsPenColorUseCase>()
        val changeAnnotationsToolUseCase = scope.get<ChangeAnnotationsToolUseCase>()
        val remoteConfig = scope.get<RemoteConfig>()
        // Arguments are positional, so their order must follow the constructor's parameter order.
        return AnnotationsAgent(
            showUseCase,
            hideUseCase,
            undoUseCase,
            clearUseCase,
            changePenColorUseCase,
            changeAnnotationsToolUseCase,
            remoteConfig,
        )
    }
}
