/*
 * Implements the bridge that the chat web view's JavaScript calls, exposed under the name
 * "NortadorDesktopApp". Getters read the access token, device id and mute setting fresh from login
 * state and DAOs on each call. Page events are forwarded to the chat state updater, the request-id
 * recorder and data platform events. Opening a URL and interrupting speech run as coroutines on
 * the scope, so those calls return before the work is done.
 */
package org.nortador.desktopapp.coresdk.chat.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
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

class ChatWebViewBridgeImpl(
    private val authProvider: AuthProvider,
    private val loginState: ObserveLoginStateUseCase,
    private val deviceDataDao: DeviceDataDao,
    private val chatSettingsDao: ChatSettingsDao,
    private val chatStateUpdater: ChatStateUpdater,
    private val internalBrowserAgent: InternalBrowserAgent,
    private val textToSpeechPlayer: TextToSpeechPlayer,
    private val questionRequestIdRecorder: QuestionRequestIdRecorder,
    private val dp: DataPlatformEvents,
    override val languageTag: String,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
): ChatWebViewBridge {
    private val logger = KotlinLogging.logger {}
    override val exposedName = "NortadorDesktopApp"
    /**
     * This stays null until setWebViewRef is called, and openUrl skips the hide while it is null.
     */
    private var webView: ChatWebView? = null

    /**
     * The token is read from the login state's current value on every access and is never cached
     * here.
     */
    override val apiToken: String?
        get() = loginState.getAccessToken().value
    override val deviceId: String
        get() {
            logger.debug { "JS Bridge: getDeviceId" }
            return deviceDataDao.get().deviceId
        }

    override fun setWebViewRef(webView: ChatWebView) {
        this.webView = webView
    }

    override fun updateContext(context: String) {
        logger.debug { "JS Bridge: updateContext(context=$context)" }
        chatStateUpdater.updateContext(context)
    }

    // Updates the context, marks the page as loaded and returns the current auth value.
    override fun ready(context: String): String? {
        logger.debug { "JS Bridge: ready(context=$context)" }
        chatStateUpdater.updateContext(context)
        chatStateUpdater.pageLoaded(true)
        return authProvider.getAuthStream().value
    }

    override fun setMuted(muted: Boolean) {
        logger.debug { "JS Bridge: setMuted(muted=$muted)" }
        // The setting is saved before the event is reported, so a later isMuted call reflects the
        // new value.
        chatSettingsDao.updateSettings(muted)
        dp.chatMuted(muted)
        // Muting stops any speech that is already playing, while unmuting does not restart it.
        if (muted) interruptSpeech()
    }

    override val isMuted: Boolean
        get() {
            val muted = chatSettingsDao.get().muted
            logger.debug { "JS Bridge: isMuted() = $muted" }
            return muted
        }
    
    override fun openUrl(url: String) {
        logger.debug { "JS Bridge: openUrl(url=$url)"}
        // The agent's handling can suspend, so the call returns at once and the view is hidden
        // only after the agent has handled the open action.
        scope.launch {
            internalBrowserAgent.handleInternalAction(buildOpenUrlAction(url))
            webView?.hide()
        }
    }

    override fun typedQuestion(requestId: String) {
        logger.debug { "JS Bridge typedQuestion(requestId=$requestId)" }
        questionRequestIdRecorder.record(requestId)
    }

    override fun interruptSpeech() {
        // Launched on the scope so neither the JavaScript caller nor setMuted waits for playback
        // to stop.
        scope.launch {
            textToSpeechPlayer.interrupt()
        }
    }
}
