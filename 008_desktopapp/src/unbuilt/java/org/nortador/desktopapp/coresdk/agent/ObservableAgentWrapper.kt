/*
 * Wraps a DesktopAppAgent so each handled action and intent is observed: on success its request id
 * is recorded in ProcessedOperations, and on failure a per-kind error counter is bumped before
 * rethrowing. Other members delegate to the wrapped agent.
 */
package org.nortador.desktopapp.coresdk.agent

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

class ObservableAgentWrapper(
    private val appAgent: DesktopAppAgent
): KoinComponent, DesktopAppAgent by appAgent {
    /**
     * Resolved lazily through Koin on first use, so the container must be started before the first
     * successful call.
     */
    private val processedOperations by inject<ProcessedOperations>()

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        try {
            appAgent.handleAction(action, actionContext)
            // Inside the try, so a failure while recording is also counted as an action error.
            processedOperations.record(this, actionContext.requestId)
        } catch (e: Throwable) {
            // A failing metric must not hide the original error
            runCatching { recordException(MetricName.AGENT_ERROR_ACTION) }
            throw e
        }
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        try {
            appAgent.handleIntent(intent, intentContext)
            processedOperations.record(this, intentContext.requestId)
        } catch (e: Throwable) {
            runCatching { recordException(MetricName.AGENT_ERROR_INTENT) }
            throw e
        }
    }

    private fun recordException(metricName: MetricName) {
        // agentName and agentVersion come from the wrapped agent through delegation.
        Metric.instance().recordAgentCounter(metricName, agentName, agentVersion)
    }
}
