/*
 * Passes each tenant id from the flow to the chat page by calling nortadorUpdateTenantId with the
 * id quoted in the script. Failed calls are only logged as warnings.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChatTenantCollector(private val scope: CoroutineScope, private val agent: ChatAgent) :
    FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        kotlin.runCatching {
            agent.chatWebView.executeCommand(String.format("nortadorUpdateTenantId('%s')", value))
        }.onFailure {
            agent.logger.warn("Failed to execute chat operation after connection to cloud status change: ${it.message}", it)
        }
    }
}
