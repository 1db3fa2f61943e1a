package org.nortador.desktopapp.coresdk.state

import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig

/**
 * The cloud connection request, signed with [accessToken].
 */
fun requestBuilder(accessToken: String, config: StageConfig): suspend (RequestBuilder) -> Unit = { builder ->
    builder.addHeader("authorization", "Bearer $accessToken")
    builder.url(config.environmentConfig.cloudUrl)
}
