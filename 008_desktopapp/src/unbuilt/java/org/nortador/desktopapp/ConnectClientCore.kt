/*
 * Suspends while connecting the given secondary client core, passing the caller's suspending
 * request-builder lambda straight through unchanged.
 */
package org.nortador.desktopapp

import org.nortador.core.SecondaryClientCore
import org.nortador.core.cloudclient.RequestBuilder

private suspend fun connectClientCore(
    clientCore: SecondaryClientCore,
    requestBuilder: suspend RequestBuilder.() -> Unit) =
    clientCore.connect(requestBuilder)
