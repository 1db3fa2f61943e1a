/*
 * Turns a long press of the chat key into a toggle of transcription mode, and while the mode is on
 * forwards each final transcription to the backend service. Remote config decides whether the key
 * is offered to this agent at all. The toggle runs through the lazily resolved transcription use
 * case and reports the new state on the events flow. A coroutine started at construction collects
 * final transcriptions, sends non-empty text, and reports empty or failed sends on the errors
 * flow.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.Lazy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import mu.KotlinLogging
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.service.TranscriptionModeService
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderError
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderEvent

/**
 * Desktop Agent for managing Transcription Mode interactions.
 *
 * Responsibilities:
 * - Handles user key presses (long-press) to toggle transcription mode.
 * - Observes transcriptions and sends them to the backend.
 *
 * Notes:
 * - Defaults to a disabled transcription mode until remote configs are fetched.
 *
 * @see DesktopAppAgent
 */
internal class TranscriptionModeAgent(
    private val transcriptionModeService: TranscriptionModeService,
    private val observeUserTranscriptionUseCase: Lazy<ObserveUserTranscriptionUseCase>,
    private val remoteConfig: RemoteConfig,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : DesktopAppAgent, ObserveTranscriptionModeUseCase {

    override val agentName: String = AGENT_NAME
    override var agentVersion: String = AGENT_VERSION

    private val _handledLongPressKeyCodes = setOf(KeyCode.CHAT)
    /**
     * Recomputed and logged on every read. Until remote config is fetched (null), or while it
     * disables the mode, no long-press keys are claimed.
     */
    override val managedLongPressKeyCodes: Set<KeyCode>
        get() = remoteConfig.get()?.let { config ->
            val enabled = config.enableTranscriptionMode
            val message = if (enabled) "enabled" else "disabled"
            logger.info { "Transcription mode is $message in remote config" }
            if (enabled) _handledLongPressKeyCodes else emptySet()
        } ?: emptySet()

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()

    /**
     * Short presses are never routed here because managedShortPressKeyCodes is empty, so this
     * always throws.
     */
    override suspend fun handleKeyEvent(event: KeyEvent): Nothing = throw UnsupportedOperationException()

    override suspend fun handleLongPressEvent(event: KeyEvent) {
        // Checks the fixed set, not the config-gated getter, so a CHAT event that reaches this
        // method is handled even when config disables the mode.
        if (event.keyCode !in _handledLongPressKeyCodes) {
            throw UnableToHandleException("Key code can't be handled: ${event.keyCode.name}")
        }

        // The returned value is the new state: true means the mode just started, so the start
        // message is shown, otherwise the end message.
        val updated = observeUserTranscriptionUseCase.value.toggleTranscriptionMode()
        logger.info { "Transcription mode state changed to: $updated" }

        val message = if (updated) Strings.CLASSNOTES_START else Strings.CLASSNOTES_END
        val event = TranscriptionModeRenderEvent(
            message = richText {
                t(message)
            }
        )
        // tryEmit never suspends. It fails only when a subscriber has not yet taken the previous
        // event from the single buffer slot. The toggle above is not rolled back in that case.
        if (!_renderEvents.tryEmit(event)) {
            throw IllegalStateException("Failed to emit transcription mode render event: $event")
        }
    }

    /**
     * No replay, so late subscribers miss earlier events. An emission with no subscribers succeeds
     * but the event is dropped.
     */
    private val _renderEvents = MutableSharedFlow<TranscriptionModeRenderEvent>(replay = 0, extraBufferCapacity = 1)
    val events: SharedFlow<TranscriptionModeRenderEvent>
        get() = _renderEvents.asSharedFlow()

    private val _renderErrors = MutableSharedFlow<TranscriptionModeRenderError>(replay = 0, extraBufferCapacity = 1)
    val errors: SharedFlow<TranscriptionModeRenderError>
        get() = _renderErrors.asSharedFlow()

    /**
     * Delegates to the use case, so reading this resolves the lazy dependency.
     */
    override val transcriptionModeState: StateFlow<Boolean>
        get() = observeUserTranscriptionUseCase.value.isInTranscriptionMode()

    internal val logger = KotlinLogging.logger {}

    init {
        scope.launch {
            // collectLatest cancels the handling of the previous transcription when a new one
            // arrives, which can cancel a send that is still in progress.
            observeUserTranscriptionUseCase.value.finalUnprocessedTranscription.collectLatest { transcription ->
                logger.info { "Received final unprocessed transcription: $transcription" }
                // The mode is checked when each transcription arrives. Transcriptions that arrive
                // while the mode is off are ignored.
                val state = observeUserTranscriptionUseCase.value.isInTranscriptionMode()
                if (state.value) {
                    logger.info { "Transcription mode is active, sending transcription to service" }
                    try {
                        with(transcription.text) {
                            if (isEmpty()) {
                                logger.info { "Transcription text is empty, will not be sent to the backend" }
                                renderError(richText { t(Strings.CLASSNOTES_ERROR_EMPTY_TRANSCRIPT) }, transcription.requestId)
                            } else {
                                transcriptionModeService.send(this)
                            }
                        }
                    } catch (error: Throwable) {
                        // Rethrown so that cancellation from collectLatest or the scope propagates
                        // instead of being reported to the user as a send error.
                        if (error is CancellationException) throw error
                        logger.error(error) { "Failed to send transcription to service" }
                        renderError(richText { t(Strings.CLASSNOTES_ERROR_SENDING_TRANSCRIPT) }, transcription.requestId)
                    }
                }
            }
        }
    }

    /**
     * Unlike render events, a failed emit here only logs a warning. requestId may be null.
     */
    internal fun renderError(modificationError: String, requestId: String?) {
        val event = TranscriptionModeRenderError(modificationError, requestId)
        if (!_renderErrors.tryEmit(event)) {
            logger.warn { "Failed to emit transcription mode render error: $event" }
        }
    }

    companion object {
        /**
         * Exposed through agentName and agentVersion. agentVersion is a var, so its value can be
         * replaced after construction.
         */
        const val AGENT_NAME = "TranscriptionModeAgent"
        const val AGENT_VERSION = "1.0.0"
    }
}
