package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.isLocal
import org.nortador.agent.model.isWeb

/**
 * Used by `SpaceContextServiceImpl` to pass on only messages addressed to the web or to this client;
 * other messages are logged and dropped.
 */
class SpecialFilterCollector(
    private val downstream: FlowCollector<Any?>,
    private val impl: SpaceContextServiceImpl
): FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not a Message throws here instead of being filtered.
        val msg = value as Message
        val destinationLocator = Locator(msg.destination)
        // Web destinations pass without consulting the client id.
        val cond = if (destinationLocator.isWeb()) true else {
            // With no client id yet, an empty string is passed to isLocal.
            val clientId = impl.clientIdStream.value ?: ""
            destinationLocator.isLocal(clientId)
        }
        if (!cond) {
            impl.log.warn("Ignoring a message that was not expected by this client: $msg")
        }
        // Each message is either logged or forwarded, never both.
        if (cond) {
            downstream.emit(value)
        }
    }
}
