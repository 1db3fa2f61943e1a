package org.nortador.core.spacecontextservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.serializer

class SendAndAwaitResponseInlined(
    private val upstream: Flow<String>,
    private val impl: SpaceContextServiceImpl,
    private val params: Any?
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        // firstAsync is called before send and awaited after it, so the waiter exists before the
        // request goes out.
        return scope.firstAsync(upstream).also {
            // The params' static type is Any?, so their own class gives the serializer.
            val serializer = impl.format.serializersModule.serializer(params!!.javaClass)
            impl.send(impl.format.encodeToString(serializer, params))
        }.await()
    }
}
