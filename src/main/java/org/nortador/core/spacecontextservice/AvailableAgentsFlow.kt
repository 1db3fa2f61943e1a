/*
 * Wraps a string flow so that each collector receives only the messages that decode as agent-list
 * responses.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.GetAvailableAgentsResponse

internal class AvailableAgentsFlow(
  private val flow: Flow<String>,
  private val impl: SpaceContextServiceImpl,
) : Flow<GetAvailableAgentsResponse> {
  override suspend fun collect(collector: FlowCollector<GetAvailableAgentsResponse>) {
    // Each collection gets its own decoder, bound to that call's collector.
    flow.collect(AvailableAgentsDecoder<GetAvailableAgentsResponse>(collector, impl))
  }
}
