/*
 * Encodes an agents query, sends it through the service, and suspends until the listener yields a
 * typed response. Because its flow already carries decoded responses, any decoding happens
 * upstream of this class.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsCommand
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsResponse

class GetAvailableAgentsAwaiter
internal constructor(
  private val flow: Flow<GetAvailableAgentsResponse>,
  private val impl: SpaceContextServiceImpl,
  private val params: GetAvailableAgentsCommand,
) {
  suspend operator fun invoke(scope: CoroutineScope): GetAvailableAgentsResponse {
    // Start listening before sending so the reply cannot be missed.
    val deferred = scope.firstAsync(flow)

    // The command is encoded with the same shared format that the decoders use, so requests and
    // responses use the same settings.
    val data = impl.format.encodeToString(GetAvailableAgentsCommand.serializer(), params)

    impl.send(data)

    return deferred.await()
  }
}
