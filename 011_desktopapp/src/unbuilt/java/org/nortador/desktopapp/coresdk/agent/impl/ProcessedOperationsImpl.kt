/*
 * Records each processed operation, as an agent plus request id, onto a shared flow passed in by
 * the caller, and lets subscribers collect them all or all but one agent's; record and listen meet
 * only through that flow.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.ProcessedOperation
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations

class ProcessedOperationsImpl(
    private val _operationsStream: MutableSharedFlow<ProcessedOperation>
) : ProcessedOperations {

    override suspend fun record(agent: DesktopAppAgent, requestId: String) {
        _operationsStream.emit(ProcessedOperation(agent, requestId))
    }

    override suspend fun listen(callback: (ProcessedOperation) -> Unit) {
        // Suspends until the collecting coroutine is cancelled, since a shared flow never
        // completes.
        _operationsStream.collect { callback(it) }
    }

    override suspend fun listen(agentName: String, callback: (ProcessedOperation) -> Unit) {
        // Only operations whose agent name differs from agentName are passed on.
        _operationsStream
            .filter { it.agent.agentName != agentName }
            .collect { callback(it) }
    }
}
