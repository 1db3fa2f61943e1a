package org.nortador.desktopapp.view.chat

/**
 * The interface where methods are exposed to the web page
 */
interface ChatWebViewBridge {
    /**
     * Name under which these methods are exposed to the web page.
     */
    val exposedName: String
    val apiToken: String?
    val deviceId: String

    fun setWebViewRef(webView: ChatWebView)
    fun updateContext(context: String)

    fun ready(context: String): String?

    var isMuted: Boolean

    fun openUrl(url: String)
    fun typedQuestion(requestId: String)
    fun interruptSpeech()
}
