package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.SpaceIdResponse
import org.nortador.core.spacecontextservice.model.SpaceIdResponse2
import org.nortador.core.spacecontextservice.model.parseSpaceId

internal class MapSpaceIdFlowCollector(
    private val downstream: FlowCollector<String>,
    private val impl: SpaceContextServiceImpl
) : FlowCollector<Any?> {
    /**
     * Decodes each upstream string as SpaceIdResponse2, then falls back to SpaceIdResponse. The
     * parsed space id is emitted downstream, and strings matching neither are dropped.
     */
    override suspend fun emit(value: Any?) {
        // This cast sits outside both tries, so a non-string value throws and ends collection.
        value as String

        // Try the tenant-based response first, then the plain id response
        try {
            // parseSpaceId runs inside this try, so if it throws, the plain id response is tried
            // next.
            impl.format.decodeFromString(SpaceIdResponse2.serializer(), value).tenant.spaceId.parseSpaceId()
        } catch (throwable: Throwable) {
            try {
                impl.format.decodeFromString(SpaceIdResponse.serializer(), value).id.parseSpaceId()
            } catch (throwable: Throwable) {
                null
            }
        }?.let {
            downstream.emit(it)
        }
    }
}
