/*
 * Builds an AnnotationsAgent for Koin by resolving its six annotation use cases and the
 * RemoteConfig from the scope the definition runs in, then passing them to the constructor. The
 * class has the shape of a Koin definition, a function from a Scope and its parameters to the
 * built object, so it can be registered in place of a lambda.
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

class AnnotationsAgentDefinition : Function2<Scope, ParametersHolder, Any> {

    /**
     * The arguments are positional, so their order must match the constructor's; a missing
     * registration makes scope.get throw.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): Any = AnnotationsAgent(
        scope.get<ShowAnnotationsUseCase>(),
        scope.get<HideAnnotationsUseCase>(),
        scope.get<UndoAnnotationsUseCase>(),
        scope.get<ClearAnnotationsUseCase>(),
        scope.get<ChangeAnnotationsPenColorUseCase>(),
        scope.get<ChangeAnnotationsToolUseCase>(),
        scope.get<RemoteConfig>()
    )
}
