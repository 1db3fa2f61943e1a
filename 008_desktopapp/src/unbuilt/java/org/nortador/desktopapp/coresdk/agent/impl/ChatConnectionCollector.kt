/*
 * Forwards each cloud connection state from a boolean flow to the chat page as one of two script
 * calls.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChatConnectionCollector(private val scope: CoroutineScope, private val agent: ChatAgent) :
    FlowCollector<Boolean> {

    /**
     * true calls nortadorCloudConnected(), false calls nortadorCloudNotConnected(); failures are only
     * logged as warnings, with no metric counted.
     */
    override suspend fun emit(value: Boolean) {
        kotlin.runCatching {
            val command = if (value) {
                "nortadorCloudConnected()"
            } else {
                "nortadorCloudNotConnected()"
            }
            // This runs inside runCatching, so a failing web view call never escapes emit, and the
            // flow's collection goes on.
            agent.chatWebView.executeCommand(command)
        }.onFailure {
            agent.logger.warn("Failed to execute chat operation after connection to cloud status change: ${it.message}", it)
        }
    }
}
