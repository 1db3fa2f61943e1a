/*
 * Sends an encoded GetEncryptionKeyCommand through impl and suspends until this flow yields a
 * reply. The reply is returned as the result.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyCommand
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyResponse

suspend fun Flow<GetEncryptionKeyResponse>.sendAndAwaitEncryptionKey(
    impl: SpaceContextServiceImpl, params: GetEncryptionKeyCommand
): GetEncryptionKeyResponse {
    // If encoding or send throws, coroutineScope cancels the pending listener before rethrowing,
    // so no listener outlives the call.
    return coroutineScope {
        // Start listening for the response before sending the command
        val result = firstAsync(this@sendAndAwaitEncryptionKey)
        impl.send(impl.format.encodeToString(GetEncryptionKeyCommand.serializer(), params))
        result.await()
    }
}
