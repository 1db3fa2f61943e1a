/*
 * Decodes each upstream JSON string as the runtime type found through the format's serializers
 * module. Only values that decode are passed downstream.
 */
package org.nortador.core.spacecontextservice

import kotlin.reflect.KType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.serializer

internal class MapNotNullFlowCollector<T>(
    private val downstream: FlowCollector<T>,
    private val impl: SpaceContextServiceImpl,
    private val type: KType
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {

        // This cast sits outside the try, so a non-string value throws and ends collection.
        value as String

        // Any decoding failure is swallowed and the value is skipped
        @Suppress("UNCHECKED_CAST")
        val transformed = try {
            impl.format.decodeFromString(impl.format.serializersModule.serializer(type), value) as T
        } catch (throwable: Throwable) {
            null
        }

        transformed?.let {
            downstream.emit(it)
        }
    }
}
