/*
 * Assembles a BrowserAgent from dependencies resolved in one Koin scope: sender, device data DAO,
 * connection state, processed-operations tracker and all message handlers. Each single dependency
 * uses get, so a missing binding makes Koin throw while the agent is being built.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.MessageHandler
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.storage.DeviceDataDao

internal object BrowserAgentFactory : Function2<Scope, ParametersHolder, BrowserAgent> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BrowserAgent {
        val sender = scope.get<BrowserSender>()
        val deviceDataDao = scope.get<DeviceDataDao>()
        val connectionState = scope.get<BrowserConnectionState>()
        // All bound MessageHandler instances are collected and converted to a set, so equal
        // handlers are passed once; with none bound the agent gets an empty set.
        val messageHandlers = scope.getAll<MessageHandler>().toSet()
        val processedOperations = scope.get<ProcessedOperations>()
        return BrowserAgent(
            sender = sender,
            deviceDataDao = deviceDataDao,
            connectionState = connectionState,
            messageHandlers = messageHandlers,
            processedOperations = processedOperations,
        )
    }
}
