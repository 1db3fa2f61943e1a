/*
 * Sends an encoded SpaceJoinCommand through impl and returns the first string from this flow. If
 * sending throws, coroutineScope cancels the listener.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import org.nortador.core.spacecontextservice.model.SpaceJoinCommand

@Suppress("unused")
suspend fun Flow<String>.sendAndAwaitJoinSpace(impl: SpaceContextServiceImpl, params: SpaceJoinCommand): String {
    return coroutineScope {
        // Start listening for the response before sending the command
        val result = firstAsync(this@sendAndAwaitJoinSpace)
        impl.send(impl.format.encodeToString(SpaceJoinCommand.serializer(), params))
        result.await()
    }
}
