package org.nortador.core.spacecontextservice

import kotlin.reflect.KType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes each upstream JSON string as [type], dropping values that fail to decode.
 */
internal class MapNotNullFlow<T : Any>(
    private val upstream: Flow<Any?>,
    private val impl: SpaceContextServiceImpl,
    private val type: KType
) :
    Flow<T> {
    /**
     * Each collect wraps the given collector anew, so every collector gets its own decoding pass
     * over upstream.
     */
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(MapNotNullFlowCollector(collector, impl, type))
    }
}
