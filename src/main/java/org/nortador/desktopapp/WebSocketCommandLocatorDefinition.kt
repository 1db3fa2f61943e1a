/*
 * Koin definition that builds the WebSocket command locator from a fixed list of command handlers.
 * The top-level list holds a BaseAction, which wraps its own nested list of a key combo handler
 * and a disambiguation handler, followed by SetContext, LogBatch and MessageSenderToCloud. The
 * dependencies of every handler are resolved from the scope when this runs, so each must be
 * registered before the locator is first requested.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.http.commands.action.BaseAction
import org.nortador.desktopapp.http.commands.impl.DisambiguationHandler
import org.nortador.desktopapp.http.commands.impl.KeyCombo
import org.nortador.desktopapp.http.commands.impl.LogBatch
import org.nortador.desktopapp.http.commands.impl.MessageSenderToCloud
import org.nortador.desktopapp.http.commands.impl.SetContext
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.service.KeyboardService

internal object WebSocketCommandLocatorDefinition: (Scope, ParametersHolder) -> WebSocketCommandLocator {
    /**
     * BaseAction receives its own handler list, so KeyCombo and DisambiguationHandler sit one
     * level below the locator rather than beside the other top-level handlers.
     */
    override fun invoke(scope: Scope, holder: ParametersHolder): WebSocketCommandLocator {
        // getAll collects every registered DisambiguationFromCEHandler and yields an empty list
        // when none is registered. SetContext and MessageSenderToCloud each ask the scope for
        // InternalBrowserAgent, so they share one instance only if that type is bound as a single.
        return WebSocketCommandLocator(
            listOf<CommandHandler>(
                BaseAction(
                    listOf<CommandHandler>(
                        KeyCombo(
                            scope.get<KeyboardService>(),
                            scope.get<BrowserSender>()
                        ),
                        DisambiguationHandler(
                            scope.getAll<DisambiguationFromCEHandler>()
                        )
                    )
                ),
                SetContext(
                    scope.get<InternalBrowserAgent>(),
                    scope.get<AgentRepository>()
                ),
                LogBatch(
                    scope.get<LogbackService>()
                ),
                MessageSenderToCloud(scope.get<InternalBrowserAgent>())
            )
        )
    }

}
