/*
 * Answers calls that the embedded chat web page makes through a named bridge object, mostly by
 * handing them to injected stores and services. Context strings from the page reach the chat state
 * updater on every update, and again at the ready call, which also marks the page loaded and
 * returns the current auth value. Opening a URL and interrupting speech run as coroutines on the
 * injected scope, so those calls return before the work finishes. openUrl can only hide the view
 * after setWebViewRef has stored it.
 */
package org.nortador.desktopapp.coresdk.chat.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.view.chat.ChatWebView
import org.nortador.desktopapp.view.chat.ChatWebViewBridge
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * Bridge exposed to the chat web view under [exposedName]; forwards the web app's calls
 * to the app's chat state, settings, browser agent and text-to-speech player.
 */
internal class ChatWebViewBridgeImpl(
    private val authProvider: AuthProvider,
    private val loginState: ObserveLoginStateUseCase,
    private val deviceDataDao: DeviceDataDao,
    private val chatSettingsDao: ChatSettingsDao,
    private val chatStateUpdater: ChatStateUpdater,
    private val internalBrowserAgent: InternalBrowserAgent,
    private val textToSpeechPlayer: TextToSpeechPlayer,
    private val questionRequestIdRecorder: QuestionRequestIdRecorder,
    private val dp: DataPlatformEvents,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : ChatWebViewBridge {
    private val logger = KotlinLogging.logger {}
    /**
     * Stays null until setWebViewRef runs; while it is null, openUrl skips the hide.
     */
    private var webView: ChatWebView? = null

    override val exposedName: String = "NortadorDesktopApp"

    override fun getApiToken(): String? = loginState.accessToken.value

    override fun getDeviceId(): String {
        logger.debug { "getDeviceId called" }
        return deviceDataDao.get().deviceId
    }

    override fun setWebViewRef(webView: ChatWebView) {
        this.webView = webView
    }

    override fun updateContext(context: String) {
        logger.debug { "updateContext called: $context" }
        chatStateUpdater.updateContext(context)
    }

    /**
     * Returns the auth stream's current value, not the access token that getApiToken reads from
     * the login state.
     */
    override fun ready(context: String): String? {
        logger.debug { "chatReady called: $context" }
        chatStateUpdater.updateContext(context)
        chatStateUpdater.pageLoaded(true)
        return authProvider.authStream.value
    }

    /**
     * Saves the setting and reports it first; only muting, not unmuting, goes on to call
     * interruptSpeech.
     */
    override fun setMuted(muted: Boolean) {
        logger.debug { "setMuted called: $muted" }
        chatSettingsDao.updateSettings(muted)
        dp.chatMuted(muted)
        if (muted) interruptSpeech()
    }

    override fun isMuted(): Boolean = chatSettingsDao.get().muted.also {
        logger.debug { "isMuted called: $it" }
    }

    override fun openUrl(url: String) {
        logger.debug { "openUrl called: $url" }
        scope.launch {
            internalBrowserAgent.handleInternalAction(
                action = buildOpenUrlAction(url),
            )
            // Runs only after handleInternalAction returns in the same coroutine, so the chat view
            // hides after the URL action was handed off.
            webView?.hide()
        }
    }

    override fun typedQuestion(requestId: String) {
        logger.debug { "typedQuestion called: $requestId" }
        questionRequestIdRecorder.record(requestId)
    }

    /**
     * Returns at once. The interrupt runs on the default dispatcher unless another scope is
     * injected, and any failure never reaches the caller.
     */
    override fun interruptSpeech() {
        scope.launch {
            textToSpeechPlayer.interrupt()
        }
    }
}
