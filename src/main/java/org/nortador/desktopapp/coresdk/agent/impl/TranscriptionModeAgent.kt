/*
 * Connects final speech transcriptions to a transcription-mode service and exposes UI render
 * events and errors as shared flows. On construction it starts a collector that passes each final
 * unprocessed transcription to the service. Because collectLatest is used, a newer transcription
 * cancels the processing still running for an older one. A long press on the chat key toggles
 * notes transcription mode and publishes a hint or end message. When the mode is switched off, it
 * also asks the service to save a transition.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import mu.KLogger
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
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderError
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderEvent

/**
 * The init collector runs in the given scope, which defaults to a new scope on
 * Dispatchers.Default.
 */
class TranscriptionModeAgent(
    private val transcriptionModeService: TranscriptionModeService,

    private val observeUserTranscriptionUseCase: Lazy<ObserveUserTranscriptionUseCase>,
    private val observeTranscriptionModeUseCase: Lazy<ObserveTranscriptionModeUseCase>,

    private val remoteConfig: RemoteConfig,

    scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : DesktopAppAgent, ObserveTranscriptionRenderUseCase {

    override val agentName: String = AGENT_NAME
    override var agentVersion: String = AGENT_VERSION

    /**
     * This set is used both to validate long presses and as the advertised key set when remote
     * config enables the agent.
     */
    private val _handledLongPressKeyCodes = setOf(KeyCode.CHAT)
    /**
     * There is no replay, so an event emitted with no subscribers is lost. While subscribers
     * exist, one event can wait unconsumed; a second one then makes tryEmit fail.
     */
    private val _renderEvents = MutableSharedFlow<TranscriptionModeRenderEvent>(
        extraBufferCapacity = 1
    )
    private val _renderErrors = MutableSharedFlow<TranscriptionModeRenderError>(
        extraBufferCapacity = 1
    )
    private val logger: KLogger = KotlinLogging.logger {}

    init {
        scope.launch {
            observeUserTranscriptionUseCase.value.finalUnprocessedTranscription
                .collectLatest { transcription ->
                    // Each final transcription is handed to the service; failures are surfaced as render errors
                    try {
                        transcriptionModeService.processTranscription(transcription)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that collectLatest can abort the previous
                        // processing when a newer transcription arrives.
                        throw e
                    } catch (e: Exception) {
                        logger.error(e) { "Failed to process transcription" }
                        // The error carries the transcription's requestId, and a generic message
                        // is used when the exception has none.
                        renderError(e.message ?: "Failed to process transcription", transcription.requestId)
                    }
                }
        }
    }

    /**
     * managedShortPressKeyCodes advertises no keys, which matches this unconditional throw.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) = throw UnsupportedOperationException()

    override suspend fun handleLongPressEvent(event: KeyEvent) {
        // Any key other than CHAT is rejected before the mode state is touched.
        if (!_handledLongPressKeyCodes.contains(event.keyCode))
            throw UnableToHandleException("Key code can't be handled: ${event.keyCode.name}")

        // The returned value is the state after toggling, so true means the mode was just switched
        // on.
        val isActive = observeTranscriptionModeUseCase.value.toggleNotesTranscriptionMode()
        logger.info { "Transcription mode state changed to: $isActive" }
        publishEvent(
            TranscriptionModeRenderEvent(
                notesTranscriptionModeState = richText {
                    t(
                        if (isActive) Strings.TRANSCRIPTION_MODE_HINT else Strings.SESSION_TRANSCRIPTION_MODE_END
                    )
                }
            )
        )

        // A transition is saved only when the mode is turned off. It runs after publishEvent, so a
        // failed emit skips the save.
        if (isActive) return

        logger.info { "Saving a new transition after transcription mode was toggled off" }
        transcriptionModeService.saveTransition()
    }

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = setOf()

    override val managedLongPressKeyCodes: Set<KeyCode>
        get() = remoteConfig.get()?.let { config ->
            val isAgentEnabled = config.enableTranscriptionMode
            val status = if (isAgentEnabled) "enabled" else "disabled"
            logger.info { "Transcription mode is $status in remote config" }
            if (isAgentEnabled) _handledLongPressKeyCodes
            else setOf()
        } ?: setOf()

    override val events: SharedFlow<TranscriptionModeRenderEvent> = _renderEvents.asSharedFlow()

    override fun publishEvent(renderEvent: TranscriptionModeRenderEvent) {
        // Unlike renderError, a full buffer here throws IllegalStateException back to the caller.
        if (!_renderEvents.tryEmit(renderEvent))
            error("Failed to emit transcription mode render event: $renderEvent")
    }

    override val errors: SharedFlow<TranscriptionModeRenderError> = _renderErrors.asSharedFlow()
    /**
     * Unlike publishEvent, this logs and drops the error when the single buffer slot is still
     * occupied.
     */
    private fun renderError(message: String, requestId: String) {
        val error = TranscriptionModeRenderError(message, requestId)
        if (!_renderErrors.tryEmit(error)) logger.warn { "Failed to emit transcription mode render error: $error" }
    }

    companion object {
        const val AGENT_NAME = "TranscriptionModeAgent"
        const val AGENT_VERSION = "1.0.0"
    }
}
