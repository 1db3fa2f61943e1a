/*
 * Wraps a DesktopAppAgent so that each action and intent is forwarded to it unchanged, and the by
 * clause delegates every other member. After a call succeeds, its request id is recorded in the
 * injected ProcessedOperations. If anything throws, an error counter tagged with the agent's name
 * and version is incremented and the same throwable is rethrown.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventContext
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

/**
 * Wrapper agent that contains additional observability in addition to base
 */
class ObservableAgentWrapper(
    private val appAgent: DesktopAppAgent
) : KoinComponent, DesktopAppAgent by appAgent {

    /**
     * Resolved lazily from Koin on first access, so a definition must be registered before the
     * first successful call.
     */
    private val processedOperations: ProcessedOperations by inject()

    override suspend fun handleAction(
        action: Action,
        actionContext: ActionContext
    ) {
        try {
            appAgent.handleAction(action, actionContext)
            // Runs only after the wrapped call returns, and receives the wrapper, not appAgent; if
            // it throws, the catch counts it as an action error too.
            processedOperations.record(this, actionContext.requestId)
        } catch (e: Throwable) {
            // A failure while recording the metric must not hide the original error
            runCatching {
                recordException(MetricName.AGENT_ERROR_ACTION)
            }
            // Rethrown unchanged, so callers still see cancellations and the original exception.
            throw e
        }
    }

    override suspend fun handleIntent(
        intent: Intent,
        intentContext: IntentContext
    ) {
        try {
            appAgent.handleIntent(intent, intentContext)
            // Same ordering as for actions: a failure here is counted as an intent error.
            processedOperations.record(this, intentContext.requestId)
        } catch (e: Throwable) {
            // A failure while recording the metric must not hide the original error
            runCatching {
                recordException(MetricName.AGENT_ERROR_INTENT)
            }
            throw e
        }
    }

    private fun recordException(metricName: MetricName) {
        // agentName and agentVersion resolve through delegation to appAgent.
        Metric.instance().recordAgentCounter(
            metricName = metricName,
            agentName = this.agentName,
            agentVersion = this.agentVersion
        )
    }
}
