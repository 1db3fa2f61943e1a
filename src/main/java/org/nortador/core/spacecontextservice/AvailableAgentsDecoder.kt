/*
 * Turns raw string messages into agent-list responses for a downstream collector, using the
 * service's shared format.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsResponse

internal class AvailableAgentsDecoder<T>(
  private val collector: FlowCollector<GetAvailableAgentsResponse>,
  private val impl: SpaceContextServiceImpl,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    val response =
      runCatching { impl.format.decodeFromString(GetAvailableAgentsResponse.serializer(), value) }
        .getOrNull()

    // Strings that fail to decode are dropped silently, so a bad message never ends the flow.
    if (response != null) collector.emit(response)
  }
}
