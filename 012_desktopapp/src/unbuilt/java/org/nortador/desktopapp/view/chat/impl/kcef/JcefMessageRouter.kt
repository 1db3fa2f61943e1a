/*
 * Answers JSON query strings sent from the chat web page through the CEF message router by calling
 * into the shared ChatWebViewBridge. Each request is decoded into a name and a data value,
 * dispatched by name, and answered through the query callback. Actions without a result reply with
 * an empty string, so the page still gets a reply.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.nortador.desktopapp.view.chat.ChatWebViewBridge

class JcefMessageRouter(private val chatWebViewBridge: ChatWebViewBridge) :
    CefMessageRouterHandlerAdapter() {
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        explicitNulls = true
        encodeDefaults = true
        // Extra keys in a request are skipped rather than making decoding fail.
        ignoreUnknownKeys = true
    }

    override fun onQuery(
        browser: CefBrowser,
        frame: CefFrame,
        queryId: Long,
        request: String,
        persistent: Boolean,
        callback: CefQueryCallback,
    ): Boolean {
        // Data arrives as a single JSON primitive: a string for text queries, a boolean for
        // setMuted.
        val query = json.decodeFromString<CefQuery>(request)
        when (query.name) {
            "getLanguageTag" -> callback.success(chatWebViewBridge.languageTag)
            "openUrl" -> { chatWebViewBridge.openUrl(query.data.jsonPrimitive.contentOrNull!!); callback.success("") }
            "getApiToken" -> callback.success(chatWebViewBridge.apiToken)
            "getDeviceId" -> callback.success(chatWebViewBridge.deviceId)
            "reload" -> { chatWebViewBridge.reload(); callback.success("") }
            "interruptSpeech" -> { chatWebViewBridge.interruptSpeech(); callback.success("") }
            "updateContext" -> { chatWebViewBridge.updateContext(query.data.jsonPrimitive.contentOrNull!!); callback.success("") }
            "typedQuestion" -> { chatWebViewBridge.typedQuestion(query.data.jsonPrimitive.contentOrNull!!); callback.success("") }
            "ready" -> callback.success(chatWebViewBridge.ready(query.data.jsonPrimitive.contentOrNull!!))

            "setMuted" -> { chatWebViewBridge.isMuted = query.data.jsonPrimitive.boolean; callback.success("") }
            "isMuted" -> callback.success(chatWebViewBridge.isMuted.toString())
            else -> return false
        }
        // True marks the query as handled here; unknown names return false so the router can treat
        // them as unhandled.
        return true
    }
}
