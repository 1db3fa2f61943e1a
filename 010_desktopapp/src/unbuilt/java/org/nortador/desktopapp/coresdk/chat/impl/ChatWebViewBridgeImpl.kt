/*
 * Implements ChatWebViewBridge. It gives the chat view the access token, device id and mute
 * setting, and relays the view's context and load events to ChatStateUpdater. Opening URLs and
 * interrupting speech run as coroutines on the scope, whose SupervisorJob keeps one failed launch
 * from cancelling the others.
 */
package org.nortador.desktopapp.coresdk.chat.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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
    override val languageTag: String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : ChatWebViewBridge {
    private val logger = KotlinLogging.logger {}
    override val exposedName: String = "NortadorDesktopApp"
    /**
     * This is read from the login state on every access, so a token change is seen without
     * re-binding, and a null value passes straight through.
     */
    override val apiToken: String? get() = loginState.accessToken.value

    override val deviceId: String
        get() {
            logger.debug { "getDeviceId called" }
            // Reads the stored device data on each call instead of caching it.
            return deviceDataDao.get().deviceId
        }

    override fun setWebViewRef(webView: ChatWebView) {
        this.webView = webView
    }

    /**
     * This stays null until setWebViewRef runs, and until then openUrl skips the hide step.
     */
    private var webView: ChatWebView? = null

    override fun updateContext(context: String) {
        logger.debug { "updateContext called: $context" }
        chatStateUpdater.updateContext(context)
    }

    /**
     * The context is stored before pageLoaded becomes true, so once the loaded flag flips, the
     * context flow already holds this page's value. The method returns whatever the auth stream
     * holds right now.
     */
    override fun ready(context: String): String? {
        logger.debug { "chatReady called: $context" }
        chatStateUpdater.updateContext(context)
        chatStateUpdater.pageLoaded(true)
        return authProvider.authStream.value
    }

    override var isMuted: Boolean
        get() = chatSettingsDao.get().muted.also {
            logger.debug { "isMuted called: $it" }
        }
        set(value) {
            logger.debug { "setMuted called: $value" }
            chatSettingsDao.updateSettings(muted = value)
            dp.chatMuted(muted = value)
            if (value) {
                interruptSpeech()
            }
        }

    override fun openUrl(url: String) {
        logger.debug { "openUrl called: $url" }
        // Runs off the caller's thread. The view is hidden only after handleInternalAction
        // completes.
        scope.launch {
            internalBrowserAgent.handleInternalAction(buildOpenUrlAction(url))
            webView?.hide()
        }
    }

    override fun typedQuestion(requestId: String) {
        logger.debug {"typedQuestion called: $requestId"}
        questionRequestIdRecorder.record(requestId)
    }

    override fun interruptSpeech() {
        // Launched rather than called directly, so callers such as the isMuted setter return
        // without waiting on the player.
        scope.launch {
            textToSpeechPlayer.interrupt()
        }
    }
}
