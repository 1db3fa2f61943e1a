package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.decodeFromString

/**
 * Decodes each incoming JSON string with the service's format and forwards the non-null results.
 * Strings that fail to decode are dropped.
 */
class SendAndAwaitResponseMapCollector(
    private val downstream: FlowCollector<Any?>,
    private val impl: SpaceContextServiceImpl
): FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A non-String value throws ClassCastException here, outside the try, so it is not dropped
        // like a decode failure.
        val json = value as String
        val decoded: Any?
        try {
            decoded = impl.format.decodeFromString(json)
        } catch (_: Throwable) {
            return
        }
        if (decoded != null) {
            downstream.emit(decoded)
        }
    }
}
