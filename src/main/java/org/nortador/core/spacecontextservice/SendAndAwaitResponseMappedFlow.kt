/*
 * Wraps a flow of JSON strings so its collectors receive the service-format decoded, non-null
 * values, silently skipping strings that fail to decode.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SendAndAwaitResponseMappedFlow(
    private val upstream: Flow<String>,
    private val impl: SpaceContextServiceImpl
): Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Decoding happens only while collecting, with a new wrapper for each collect call.
        upstream.collect(SendAndAwaitResponseMapCollector(collector, impl))
    }
}
