package org.nortador.core.analytics

import org.nortador.agent.model.Action
import org.nortador.agent.model.Intent
import org.nortador.agent.model.KeyEvent
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.operation
import org.nortador.agent.model.requestId
import org.nortador.agent.toKeyEvent
import org.nortador.dataplatform.EventBuilder
import org.nortador.dataplatform.OutcomeType

/**
 * Responsible for logging events related to device agent operations such as handling intents, actions, or
 * RCU button presses.
 *
 * Single Responsibility: This logger is responsible for logging operations related to device agents.
 *
 * @param analyticsLogger The [AnalyticsLogger] provided so that it can log [EventBuilder] events.
 */
internal class AnalyticsInvokeAgentLogger(override val analyticsLogger: AnalyticsLogger) : BaseAnalyticsLogger {
    /**
     * Every operation is logged under this one event type; the operation name set below tells them
     * apart.
     */
    override val eventTypeId: String = "InvokeDeviceAgent"

    private enum class MetricsOperationName(val displayName: String) {
        HANDLE_INTENT("handleIntent"),
        HANDLE_ACTION("handleAction"),
        HANDLE_RCU_BUTTON("handleRcuButton")
    }

    /**
     * Logs a device agent operation.
     *
     * @param message A [Message] containing details of the operation.
     * @param consumed Outcome of the operation; true if consumed, false otherwise.
     */
    fun logOperation(message: Message, consumed: Boolean) {
        val operation = message.operation
        val destination = Locator(message.destination)
        val event = EventBuilder.create(eventTypeId, message.requestId).setOutcomeType(
            if (consumed) {
                // Any unconsumed operation is recorded as FAILED; there is no separate outcome for
                // "not handled".
                OutcomeType.CONSUMED
            } else
                OutcomeType.FAILED
        )
            .setAgent(
                agentName = destination.agentName.orEmpty(), agentVersion = destination.agentVersion.orEmpty()
            )

        // An operation of any other type is still logged, with only outcome and agent fields and
        // no operation name.
        when (operation) {
            is Action -> {
                event.setOperation(MetricsOperationName.HANDLE_ACTION.displayName)
                    .setAction(operation.action)
                // Params are added only when present and are stored as their string form, not as
                // structured fields.
                operation.params?.let {
                    event.set("actionParams", it.toString())
                }
            }

            is Intent -> {
                event.setOperation(MetricsOperationName.HANDLE_INTENT.displayName)
                    .setIntent(operation.intent)
                operation.params?.let {
                    event.set("intentParams", it.toString())
                }
            }

            is KeyEvent -> {
                event.setOperation(MetricsOperationName.HANDLE_RCU_BUTTON.displayName)
                // Uses the button metadata from the RCU activity logger, so key names match
                // between both event kinds.
                AnalyticsRcuButtonActivityLogger.getButtonMetadata(operation.toKeyEvent()).forEach { (key, value) ->
                    event.set(key, value)
                }
            }
        }

        log(event)
    }
}
