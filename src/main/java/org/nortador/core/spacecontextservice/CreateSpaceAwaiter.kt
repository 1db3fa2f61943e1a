/*
 * Encodes a space-creation command, sends it through the service, and suspends until the listener
 * on the string flow yields a reply.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import org.nortador.core.spacecontextservice.model.SpaceCreateCommand

class CreateSpaceAwaiter
internal constructor(
  private val flow: Flow<String>,
  private val impl: SpaceContextServiceImpl,
  private val params: SpaceCreateCommand,
) {
  suspend operator fun invoke(scope: CoroutineScope): String {
    // Start listening before sending so the reply cannot be missed.
    val deferred = scope.firstAsync(flow)

    val data = impl.format.encodeToString(SpaceCreateCommand.serializer(), params)

    impl.send(data)

    // The reply comes back as raw text, with no decoding in this class.
    return deferred.await()
  }
}
