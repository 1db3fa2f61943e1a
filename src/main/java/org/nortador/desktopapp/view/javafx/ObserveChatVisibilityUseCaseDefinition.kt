/*
 * Lets Koin build an ObserveChatVisibilityUseCaseImpl on top of the ChatState resolved from the
 * scope, so the use case gets whichever ChatState instance that scope's registration yields.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.view.javafx.adapters.ObserveChatVisibilityUseCaseImpl

internal object ObserveChatVisibilityUseCaseDefinition : (Scope, ParametersHolder) -> ObserveChatVisibilityUseCaseImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): ObserveChatVisibilityUseCaseImpl {
        return ObserveChatVisibilityUseCaseImpl(scope.get<ChatState>())
    }
}
