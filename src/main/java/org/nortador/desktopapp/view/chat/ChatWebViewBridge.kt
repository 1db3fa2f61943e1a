package org.nortador.desktopapp.view.chat

/**
 * Bridge between the ChatWebView and the chatbot_angular application.
 */
interface ChatWebViewBridge {

    /**
     * Read-only values; implementations decide how they are produced and callers cannot set them.
     */
    val exposedName: String
    val languageTag: String
    /**
     * Nullable, so callers must cope with no token being available.
     */
    val apiToken: String?
    val deviceId: String

    /**
     * Save instance of ChatWebView
     *
     * @param webView instance of ChatWebView
     */
    fun setWebViewRef(webView: ChatWebView)

    /**
     * Update the context in the chatbot_angular application.
     *
     * @param context the new context to be used in the chatbot.
     */
    fun updateContext(context: String)

    /**
     * Signal to the "system" layer of the chatbot_angular application that the
     * chatbot_angular application is ready.
     *
     * @param context - context passed from the chatbot_angular application
     */
    fun ready(context: String): String?

    /**
     * Enable/Disable the "mute chat" feature
     *
     * @param muted when true, the chat will be muted
     */
    fun setMuted(muted: Boolean)

    /**
     * Query counterpart to setMuted.
     */
    fun isMuted(): Boolean

    /**
     * Open the URL
     *
     * @param url the URL to open
     */
    fun openUrl(url: String)

    fun typedQuestion(requestId: String)

    /**
     * Interrupt chat if its speaking
     */
    fun interruptSpeech()
}
