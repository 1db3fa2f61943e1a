/*
 * Adds a suspending extension that hands the request-builder lambda straight to the core's own
 * connect call, unchanged.
 */
package org.nortador.desktopapp

import org.nortador.core.SecondaryClientCore
import org.nortador.core.cloudclient.RequestBuilder

internal suspend fun SecondaryClientCore.connectClientCore(
    requestBuilder: suspend RequestBuilder.() -> Unit
) {
    connect(requestBuilder)
}
