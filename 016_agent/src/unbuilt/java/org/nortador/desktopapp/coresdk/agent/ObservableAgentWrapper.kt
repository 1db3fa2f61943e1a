package org.nortador.desktopapp.coresdk.agent

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventContext
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent

/**
 * A wrapper for DesktopAppAgent that records completed operations with their request IDs.
 *
 * This class wraps an existing agent and adds the capability to track request IDs
 * for both actions and intents that are delegated to it.
 *
 * The ProcessedOperations instance is retrieved from Koin using property delegation.
 *
 * @property appAgent The delegate DesktopAppAgent that will do the actual handling
 */
class ObservableAgentWrapper(
    private val appAgent: DesktopAppAgent
) : KoinComponent, DesktopAppAgent {

    /**
     * ProcessedOperations instance retrieved from Koin using property delegation.
     *
     * The by inject() delegate retrieves the ProcessedOperations instance from Koin
     * when it is first accessed.
     */
    private val processedOperations: ProcessedOperations by inject()

    /**
     * Handles an action and records its completion with the request ID.
     *
     * @param action The action to handle
     * @param actionContext The context containing the request ID
     */
    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        // Recording happens only after the delegate returns, so an action whose handler throws is
        // never recorded. The wrapper itself, not the delegate, is passed as the recorder key.
        appAgent.handleAction(action, actionContext)
        // The injected instance is resolved here on first use, after the delegate has already run,
        // so a missing Koin binding fails only once an action has been handled.
        processedOperations.record(this, actionContext.requestId)
    }

    /**
     * Handles an intent and records its completion with the request ID.
     *
     * @param intent The intent to handle
     * @param intentContext The context containing the request ID
     */
    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        // As with actions, a failed intent propagates its exception and leaves no record.
        appAgent.handleIntent(intent, intentContext)
        processedOperations.record(this, intentContext.requestId)
    }

    override fun getManagedShortPressKeyCodes(): Set<KeyCode> {
        return appAgent.getManagedShortPressKeyCodes()
    }

    override fun getManagedLongPressKeyCodes(): Set<KeyCode> {
        return appAgent.getManagedLongPressKeyCodes()
    }

    /**
     * Holds no state of its own, so reads and writes go straight to the delegate's version.
     */
    override var agentVersion: String
        get() = appAgent.agentVersion
        set(value) {
            appAgent.agentVersion = value
        }

    /**
     * Key and long-press events are forwarded without being recorded.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        appAgent.handleKeyEvent(event)
    }

    override suspend fun handleKeyEvent(keyEvent: org.nortador.agent.KeyEvent, keyEventContext: KeyEventContext) {
        appAgent.handleKeyEvent(keyEvent, keyEventContext)
    }

    override suspend fun handleLongPressEvent(event: KeyEvent) {
        appAgent.handleLongPressEvent(event)
    }

    override fun getAgentContext(): StateFlow<JsonObject>? {
        return appAgent.getAgentContext()
    }

    override fun getAgentName(): String {
        return appAgent.getAgentName()
    }

    override fun getKeyCodes(): List<String> {
        return appAgent.getKeyCodes()
    }
}
