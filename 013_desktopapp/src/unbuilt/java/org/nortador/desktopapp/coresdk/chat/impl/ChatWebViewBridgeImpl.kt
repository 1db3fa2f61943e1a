/*
 * Answers calls from the chat web view by reading the locale, token, device id and mute setting
 * from their backing sources on each access, so values are never cached here. Context and
 * page-load updates go to chatStateUpdater. Link opens and speech interrupts are launched on
 * `scope`, so the caller returns before they finish. The web view reference comes only from
 * setWebViewRef and is used only to hide the view after a link is handled. Until that reference is
 * set, hiding is skipped.
 */
package org.nortador.desktopapp.coresdk.chat.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.core.spacecontextservice.model.LocalizationContext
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
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : ChatWebViewBridge {
    private val logger = KotlinLogging.logger {}

    /**
     * Stays null until setWebViewRef runs, and openUrl's hide call is skipped while it is null.
     */
    private var webView: ChatWebView? = null

    /**
     * Reads the StateFlow's current value on each access, so a locale change shows up on the next
     * read.
     */
    override val languageTag: String
        get() = localizationContextFlow.value.locale

    override val exposedName: String = "NortadorDesktopApp"

    override val apiToken: String?
        get() = loginState.getAccessToken().value

    override val deviceId: String
        get() {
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

    override fun ready(context: String): String? {
        logger.debug { "chatReady called: $context" }

        // Sets the context before marking the page loaded, so state consumers see the page's
        // context when they see it as loaded. The current auth stream value goes back to the
        // caller.
        chatStateUpdater.updateContext(context)
        chatStateUpdater.pageLoaded(true)
        return authProvider.authStream.value
    }

    override var isMuted: Boolean
        get() {
            val muted = chatSettingsDao.get().muted
            logger.debug { "isMuted called: $muted" }
            return muted
        }
        set(muted) {
            logger.debug { "setMuted called: $muted" }
            // Muting persists the setting, reports it to dp, then stops any speech in progress.
            // Unmuting only persists and reports.
            chatSettingsDao.updateSettings(muted)
            dp.chatMuted(muted)
            if (muted) interruptSpeech()
        }

    override fun openUrl(url: String) {
        logger.debug { "openUrl called: $url" }
        scope.launch {
            val action = buildOpenUrlAction(url)
            internalBrowserAgent.handleInternalAction(action)
            // Runs after the agent has handled the action, in the same coroutine, so the chat view
            // hides only once the open has been handed off.
            webView?.hide()
        }
    }

    override fun typedQuestion(requestId: String) {
        logger.debug { "typedQuestion called: $requestId" }
        // Only records the id; nothing here checks for duplicates.
        questionRequestIdRecorder.record(requestId)
    }

    override fun interruptSpeech() {
        // Interrupt asynchronously so the caller doesn't wait for the player
        scope.launch {
            textToSpeechPlayer.interrupt()
        }
    }
}
