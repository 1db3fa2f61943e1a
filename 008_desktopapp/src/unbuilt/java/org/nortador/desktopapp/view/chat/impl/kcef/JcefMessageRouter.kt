/*
 * Routes JSON queries from a JCEF browser page to a ChatWebViewBridge. Each request is decoded
 * into a CefQuery and dispatched on its name. Getters return a bridge value through the
 * CefQueryCallback, while actions call the bridge and then answer with an empty string.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.nortador.desktopapp.view.chat.ChatWebViewBridge

class JcefMessageRouter(
  private val chatWebViewBridge: ChatWebViewBridge,
) : CefMessageRouterHandlerAdapter() {

  /**
   * Missing nullable fields decode as null, and enum values match regardless of case.
   */
  private val json = Json {
    explicitNulls = false
    decodeEnumsCaseInsensitive = true
  }

  override fun onQuery(
    browser: CefBrowser,
    frame: CefFrame,
    queryId: Long,
    request: String,
    persistent: Boolean,
    callback: CefQueryCallback,
  ): Boolean {
    // Malformed JSON throws out of onQuery instead of returning false.
    val query = json.decodeFromString<CefQuery>(request)
    when (query.name) {
      "ready" -> callback.success(
        chatWebViewBridge.ready(query.data.jsonPrimitive.contentOrNull!!),
      )
      "getApiToken" -> callback.success(chatWebViewBridge.apiToken)
      "getDeviceId" -> callback.success(chatWebViewBridge.deviceId)
      "getLanguageTag" -> callback.success(chatWebViewBridge.languageTag)
      "openUrl" -> {
        chatWebViewBridge.openUrl(query.data.jsonPrimitive.contentOrNull!!)
        // Answering success resolves the page's query even though the action has no result.
        callback.success("")
      }
      "updateContext" -> {
        chatWebViewBridge.updateContext(query.data.jsonPrimitive.contentOrNull!!)
        callback.success("")
      }
      "typedQuestion" -> {
        chatWebViewBridge.typedQuestion(query.data.jsonPrimitive.contentOrNull!!)
        callback.success("")
      }
      "setMuted" -> {
        // The boolean call accepts only true or false content and throws on anything else.
        chatWebViewBridge.setMuted(query.data.jsonPrimitive.boolean)
        callback.success("")
      }
      "isMuted" -> callback.success(chatWebViewBridge.isMuted.toString())
      "interruptSpeech" -> {
        chatWebViewBridge.interruptSpeech()
        callback.success("")
      }
      else -> return false
    }
    // Reached only for known names, so it marks the query as handled.
    return true
  }

}
