/*
 * Koin factory for BrowserAgent: it resolves seven dependencies from the scope one at a time, then
 * passes them positionally to the constructor. Every dependency except the message handlers is a
 * single required binding, so Koin throws if any one of them cannot be resolved.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.MessageHandler
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.storage.DeviceDataDao

internal object BrowserAgentDefinition : (Scope, ParametersHolder) -> BrowserAgent {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserAgent {
        val browserSender = scope.get<BrowserSender>()
        val deviceDataDao = scope.get<DeviceDataDao>()
        val browserConnectionState = scope.get<BrowserConnectionState>()
        // Gathers all registered MessageHandler bindings into a set, so the agent receives every
        // handler at once; an empty set results when none are registered.
        val messageHandler = scope.getAll<MessageHandler>().toSet()
        val processedOperations = scope.get<ProcessedOperations>()
        val stageConfig = scope.get<StageConfig>()
        val nortadorRestServicesClient = scope.get<NortadorRestServicesClient>()
        return BrowserAgent(
            browserSender,
            deviceDataDao,
            browserConnectionState,
            messageHandler,
            processedOperations,
            stageConfig,
            nortadorRestServicesClient,
        )
    }
}
