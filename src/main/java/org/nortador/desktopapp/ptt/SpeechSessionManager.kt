/*
 * Drives push-to-talk speech recognition from two coroutines in scope. One follows the dongle
 * connection: it stops listening when the dongle disconnects, and resumes adapter streaming when
 * it reconnects while the core still listens. The other turns microphone key events into press and
 * release booleans. A press opens a SpeechSession on the main dispatcher, sets the listening flag
 * and starts the adapter, whose stream callback pumps frames into the session and the located
 * listener. A release stops the core, clears the flag, checks the silence counters and then resets
 * them, so totalFrames and zeroFrames are shared between the frame pump and release handling.
 */
package org.nortador.desktopapp.ptt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import mu.KotlinLogging
import org.nortador.agent.KeyEventAction
import org.nortador.core.PrimaryClientCore
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

private val logger = KotlinLogging.logger {}

/**
 * Manages the speech recognition session component of the Push-To-Talk functionality.
 *
 * Once configured, it listens for changes in the dongle connection and for microphone key events.
 * It also ties the different components required for the audio stream, using [scope] to run them.
 */
class SpeechSessionManager(
    private val core: () -> PrimaryClientCore,
    private val keyEvents: Flow<KeyEvent>,
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    private val adapter: AudioStreamAdapter,
    private val isDongleConnected: StateFlow<Boolean>,
    private val hasMicrophonePermission: StateFlow<Boolean>,
    private val observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase,
    private val remoteConfig: RemoteConfig,
    private val listenerLocator: SpeechListenerLocator,
    private val scope: CoroutineScope = CoroutineScope(newSingleThreadContext("SpeechSession")),
) : ObserveListeningUseCase {
  private val _isListening = MutableStateFlow(false)
  /**
   * Read once at construction; a missing remote config means no filtering. The flag changes both
   * sample cleaning and how silent frames are counted.
   */
  private var enableRcuAudioFiltering: Boolean = remoteConfig.get()?.enableRcuAudioFiltering ?: false
  /**
   * Frames sent in the current session and how many of them counted as silent; both are zeroed
   * only after a release.
   */
  private var totalFrames = 0
  private var zeroFrames = 0

  init {
    scope.launch {
      isDongleConnected
        .collectLatest { isConnected ->
          if (!isConnected) {
            logger.info { "Dongle is not connected, stop listening" }
            core().stopListening()
          } else if (core().isListening) {
            logger.info { "Dongle is connected and microphone is on, resume listening" }
            adapter.startStreaming()
          }
        }
    }
    scope.launch {
      // Records whether the last handled event was a press, so a release with no earlier press
      // does not stop listening.
      var previousKeyAction: Boolean? = null

      keyEvents
        .filter { keyEvent ->
          keyEvent.keyCode == KeyCode.MIC
        }
        .distinctUntilChanged()
        .map {
          when (it.keyAction) {
            KeyEventAction.Up -> false
            KeyEventAction.Down -> true
          }
        }
        .onEach {
          if (it) {
            PrimaryPerformanceTracker.markEndToEndBenchmark()
            PrimaryPerformanceTracker.addLabel("Microphone key pressed")
          } else {
            PrimaryPerformanceTracker.addLabel("Microphone key released")
            PrimaryPerformanceTracker.markEndToEndBenchmark()
          }
        }.collectLatest { isStartingSession ->
          if (isStartingSession) {
            previousKeyAction = true
            launch(Dispatchers.Main) {
              val transcriptionSpeed =
                observeTranscriptionModeUseCase().firstOrNull() ?: TranscriptionSpeed.Fast
              logger.info { "Opening a push-to-talk session in $transcriptionSpeed mode" }
              val session = SpeechSession(
                core = core(),
                transcriptionSpeed = transcriptionSpeed,
              )
              // The listener is set before streaming starts, so it is in place for the first
              // frame.
              session.listener = listenerLocator.get()
              logger.info { "Starting a new push-to-talk speech recognition" }
              _isListening.value = true
              adapter.start(
                onStreamReceived = { stream ->
                  while (true) {
                    streamFrame(stream, session)
                  }
                },
              )
            }
          } else if (previousKeyAction == true) {
            previousKeyAction = false
            core().stopListening()
            logger.info { "Ending a new push-to-talk speech recognition" }
            _isListening.value = false
            // Runs before the counters below are reset because it reads them. A thrown
            // SilenceDetectedException is already logged and is caught here.
            try {
              throwOnEmptyFrameMetrics()
            } catch (e: SilenceDetectedException) {
              logger.debug { "Silence detected in the finished push-to-talk session" }
            }
            totalFrames = 0
            zeroFrames = 0
          } else {
            // A release with no preceding press only records the state.
            previousKeyAction = false
          }
        }
    }
  }

  /**
   * Emits a boolean flag signaling whether the listening session is active or not.
   */
  override fun isListening(): Flow<Boolean> = _isListening.asStateFlow()

  private suspend fun streamFrame(stream: Stream, session: SpeechSession) {
    if (stream.readAvailable > 0) {
      // Caps a read at 1600 samples. With 4000 available, this pass takes 1600 and later passes
      // take the rest.
      val available = minOf(1600, stream.readAvailable)
      val buffer = ShortArray(available)
      stream.read(buffer, available)
      val samples = buffer.cleanBuffer(enableRcuAudioFiltering)
      updateEmptyFrameMetrics(samples)
      // The same byte array goes to the session and then to the listener.
      val frame = samples.toLittleEndianByteArray()
      session.send(frame)
      listenerLocator.get().onAudioReceived(frame)
    }
    // Suspends even when nothing was read, so the loop does not spin.
    delay(1)
  }

  private fun updateEmptyFrameMetrics(frame: ShortArray) {
    totalFrames += 1
    // Without filtering, a frame is silent when no sample is nonzero, which includes an empty
    // array. With filtering, it is silent only when the cleaned buffer is a single zero sample.
    if (!enableRcuAudioFiltering && frame.none { it != 0.toShort() }) {
      zeroFrames++
    } else if (enableRcuAudioFiltering && frame.size == 1 && frame.first() == 0.toShort()) {
      zeroFrames++
    }
  }

  private fun throwOnEmptyFrameMetrics() {
    // Sessions with fewer than 10 frames are never judged.
    if (totalFrames >= 10) {
      if (zeroFrames == totalFrames) {
        val msg = "Detected a total silence in the recorded audio"
        logger.error { msg }
        throw SilenceDetectedException(msg)
      } else if (zeroFrames >= totalFrames * 0.9) {
        val msg = "Detected that more than 90% of the audio frames of the recorded audio are silence"
        logger.error { msg }
        throw SilenceDetectedException(msg)
      } else if (zeroFrames >= totalFrames / 2) {
        logger.warn { "Detected that more than 50% of the audio frames of the recorded audio are silence" }
      }
    }
  }

  /**
   * Cancelling the scope ends both collectors and every coroutine launched from them.
   */
  internal fun cancel() {
    scope.cancel()
  }
}
