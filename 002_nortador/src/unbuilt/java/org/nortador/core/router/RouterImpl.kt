package org.nortador.core.router

import org.nortador.agent.model.Message
import org.nortador.agent.model.operation
import org.nortador.agent.model.requestId

/**
 * One-line summary of operation, requestId and destination for routing logs.
 */
fun Message.getAgentOperationDescription(): String {
    return "" + "AgentOperation(" +
            "operation=${operation}, " +
            "requestId: ${requestId}, " +
            "destination: ${destination}" +
            ")"
}
