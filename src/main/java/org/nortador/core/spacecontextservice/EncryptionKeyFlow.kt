/*
 * Wraps a string flow so that each collector receives only the messages that decode as
 * encryption-key responses.
 */
package org.nortador.core.spacecontextservice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.spacecontextservice.model.GetEncryptionKeyResponse

internal class EncryptionKeyFlow(
  private val flow: Flow<String>,
  private val impl: SpaceContextServiceImpl,
) : Flow<GetEncryptionKeyResponse> {
  override suspend fun collect(collector: FlowCollector<GetEncryptionKeyResponse>) {
    // Each collection gets its own decoder, bound to that call's collector.
    flow.collect(EncryptionKeyDecoder<GetEncryptionKeyResponse>(collector, impl))
  }
}
