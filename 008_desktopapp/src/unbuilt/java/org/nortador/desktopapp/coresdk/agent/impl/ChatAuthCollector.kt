/*
 * Reacts to each access token value by driving the chat web view: a token is handed to the already
 * loaded page or starts the page load, and null hides and then closes the chat. Failures are
 * caught, logged as errors and counted under the chat start failure metric.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

internal class ChatAuthCollector(private val scope: CoroutineScope, private val agent: ChatAgent) :
    FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        kotlin.runCatching {
            if (value != null) {
                if (agent.chatState.pageLoaded.value) {
                    // pass the new access token to the loaded page
                    agent.chatWebView.executeCommand(String.format("merlynUpdateAuth('%s')", value))
                } else {
                    // page not loaded yet, load it
                    agent.chatWebView.loadChat()
                }

            } else {
                // hide and ask mui to navigate away
                val chatWebView = agent.chatWebView
                chatWebView.hide()
                chatWebView.closeChat()
            }
        }.onFailure {
            agent.logger.error("Failed to execute chat operation after login status change: ${it.message}", it)
            Metric.instance().counterIncrement(MetricName.CHAT_ERROR_FAILED_START)
        }
    }
}
