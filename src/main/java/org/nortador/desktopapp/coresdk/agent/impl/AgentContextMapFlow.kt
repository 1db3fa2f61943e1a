/*
 * A cold flow that turns each timer list from upstream into its agent-context JSON object, and
 * does that work only while collected.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import org.nortador.timers.domain.ExtendedTimer

class AgentContextMapFlow(
    private val upstream: Flow<List<ExtendedTimer>>,
) : Flow<JsonObject> {
    override suspend fun collect(collector: FlowCollector<JsonObject>) {
        // Each collect call starts a fresh upstream collection through a new
        // AgentContextMapCollector.
        upstream.collect(AgentContextMapCollector(collector))
    }
}
