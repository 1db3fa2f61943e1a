/*
 * Wraps a secondary client core so a suspending call connects it, applying the given
 * request-builder block.
 */
package org.nortador.desktopapp

import org.nortador.core.SecondaryClientCore
import org.nortador.core.cloudclient.RequestBuilder

internal class ClientCoreConnect(
  private val core: SecondaryClientCore,
  private val requestBuilder: suspend RequestBuilder.() -> Unit,
) {
  suspend fun invoke() {
    core.connect(requestBuilder)
  }
}
