package org.nortador.core.cloudclient

import okhttp3.Request

/**
 * Describes the websocket handshake request: its URL (ws:// or wss://) and headers.
 */
class RequestBuilder {
    val builder: Request.Builder = Request.Builder()

    fun url(url: String) {
        builder.url(url)
    }

    fun addHeader(name: String, value: String) {
        builder.addHeader(name, value)
    }
}
