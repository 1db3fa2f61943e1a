/*
 * Declares the link between the app and the chat page: it holds a ChatWebView reference, takes
 * context and page events, and exposes language, mute, name, token and device values.
 */
package org.nortador.desktopapp.view.chat

interface ChatWebViewBridge {
    fun setWebViewRef(webView: ChatWebView)
    fun updateContext(context: String)
    fun ready(context: String): String?
    fun openUrl(url: String)

    val languageTag: String
    var isMuted: Boolean
    val exposedName: String
    val apiToken: String?
    val deviceId: String
    fun typedQuestion(requestId: String)
    fun interruptSpeech()

    fun reload()
}
