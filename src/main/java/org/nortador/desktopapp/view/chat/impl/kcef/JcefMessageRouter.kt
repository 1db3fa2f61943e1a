/*
 * Routes JavaScript queries from the embedded CEF browser to a ChatWebViewBridge. Each request
 * string is decoded from JSON into a name and a data value. The name selects one bridge call, and
 * the call's result, or an empty string, is returned to the page through callback.success. Handled
 * names return true, and any other name returns false.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.nortador.desktopapp.view.chat.ChatWebViewBridge

class JcefMessageRouter (
    private val chatWebViewBridge: ChatWebViewBridge
) : CefMessageRouterHandlerAdapter()  {

    private val json = Json {
        explicitNulls = true
        encodeDefaults = true
        // Lets the page send extra JSON fields without decoding failing.
        ignoreUnknownKeys = true
    }

    override fun onQuery(
        browser: CefBrowser,
        frame: CefFrame,
        queryId: Long,
        request: String,
        persistent: Boolean,
        callback: CefQueryCallback
    ): Boolean {
        // decodeFromString throws on malformed JSON, and nothing in onQuery catches it.
        val cefQuery = json.decodeFromString<CefQuery>(request)
        when(cefQuery.name){
            "openUrl"-> {
                // data must be a JSON primitive; a JSON null makes contentOrNull return null, and
                // the !! then throws.
                chatWebViewBridge.openUrl(cefQuery.data.jsonPrimitive.contentOrNull!!)
                callback.success("")
                return true
            }
            "getDeviceId" -> {
                callback.success(chatWebViewBridge.deviceId)
                return true
            }
            "getApiToken" -> {
                callback.success(chatWebViewBridge.apiToken)
                return true
            }
            "updateContext" -> {
                chatWebViewBridge.updateContext(cefQuery.data.jsonPrimitive.contentOrNull!!)
                callback.success("")
                return true
            }
            "ready" -> {
                // The page receives the string that ready returns as its response.
                callback.success(chatWebViewBridge.ready(cefQuery.data.jsonPrimitive.contentOrNull!!))
                return true
            }
            "getLanguageTag" -> {
                callback.success(chatWebViewBridge.languageTag)
                return true
            }
            "interruptSpeech" -> {
                chatWebViewBridge.interruptSpeech()
                callback.success("")
                return true
            }
            "typedQuestion" -> {
                chatWebViewBridge.typedQuestion(cefQuery.data.jsonPrimitive.contentOrNull!!)
                callback.success("")
                return true
            }
            "setMuted" -> {
                // The boolean accessor reads a primitive such as true and throws on non-boolean
                // content.
                chatWebViewBridge.setMuted(cefQuery.data.jsonPrimitive.boolean)
                callback.success("")
                return true
            }
            "isMuted" -> {
                // success takes a String, so the flag is sent back as "true" or "false".
                callback.success(chatWebViewBridge.isMuted().toString())
                return true
            }
        }
        // Returning false reports the query as not handled by this handler.
        return false
    }
}
