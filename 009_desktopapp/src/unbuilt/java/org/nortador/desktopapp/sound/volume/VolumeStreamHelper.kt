/*
 * Exposes a native volume controller as coroutine state flows polled on an IO scope. One loop
 * checks every SYSTEM_VOLUME_REFRESH_DELAY whether the controller is available. That availability
 * flow drives two other loops through flatMapLatest: one tracking external-display output and one
 * copying the system volume into _volumeStream. Each availability change cancels and restarts
 * both. setVolume writes straight to the native controller, so a new value appears in volumeStream
 * only when the next poll reads it.
 */
package org.nortador.desktopapp.sound.volume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.stateIn
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.sound.Volume
import org.nortador.desktopapp.sound.VolumeStreamController
import org.nortador.desktopapp.sound.volume
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.native_audio_controller.isSoundOutputThroughExternalDisplay
import org.nortador.native_audio_controller.isVolumeControllerAvailable

public class VolumeStreamHelper(
    @PublishedApi internal val nativeVolumeController: NativeVolumeController,
) : VolumeStreamController {
    internal val logger: KLogger = KotlinLogging.logger { }
    private val scope = CoroutineScope(Dispatchers.IO)

    @PublishedApi
    internal val _volumeStream = MutableStateFlow(volume(nativeVolumeController.systemVolume))
    private val _isVolumeControllerAvailable = flow {
        while (true) {
            // A failed check skips that tick without emitting, so the previous value stands and
            // polling continues.
            runCatching { emit(nativeVolumeController.isVolumeControllerAvailable()) }
            delay(SYSTEM_VOLUME_REFRESH_DELAY)
        }
    }.distinctUntilChanged()
    /**
     * Eagerly starts collecting at construction. The initial value is read synchronously, so a
     * throw from that call fails construction.
     */
    override val isVolumeControllerAvailable: StateFlow<Boolean> = _isVolumeControllerAvailable.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = nativeVolumeController.isVolumeControllerAvailable(),
    )
    private val _isSoundOutputThroughExternalDisplay =
        isVolumeControllerAvailable.flatMapLatest { isAvailable ->
            flow {
                // When unavailable, this inner flow completes without emitting, so the state keeps
                // its last value.
                if (isAvailable) {
                    while (true) {
                        runCatching { emit(nativeVolumeController.isSoundOutputThroughExternalDisplay()) }
                        delay(SYSTEM_VOLUME_REFRESH_DELAY)
                    }
                }
            }
        }.distinctUntilChanged()
    override val isSoundOutputThroughExternalDisplay: StateFlow<Boolean> =
        _isSoundOutputThroughExternalDisplay.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = nativeVolumeController.isSoundOutputThroughExternalDisplay(),
        )

    // Polls the system volume into _volumeStream while a volume controller is available.
    private val volumeFlow: Flow<Unit> =
        isVolumeControllerAvailable.flatMapLatest { isAvailable ->
            flow {
                runCatching {
                    // isAvailable is fixed per inner flow. If false the loop never runs; if true
                    // it runs until flatMapLatest cancels it on the next availability change.
                    while (isAvailable) {
                        val currentVolume = nativeVolumeController.systemVolume
                        _volumeStream.value = volume(currentVolume)
                        delay(SYSTEM_VOLUME_REFRESH_DELAY)
                    }
                }.onFailure {
                    // Cancellation must propagate so flatMapLatest can switch flows. Any other
                    // error is logged and counted, and volume polling stays stopped until
                    // availability changes.
                    if (it is CancellationException) throw it
                    logger.error("Error getting native volume", it)
                    Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_NATIVE_VOLUME)
                }
            }
        }
    override val volumeStream = _volumeStream.asStateFlow()

    init {
        isVolumeControllerAvailable.launchIn(scope)
        isSoundOutputThroughExternalDisplay.launchIn(scope)
        // volumeFlow is cold, so it only polls because it is launched here.
        volumeFlow.launchIn(scope)
    }

    override suspend fun setVolume(volume: Volume) {
        nativeVolumeController.setSystemVolume(volume.value)
    }

    public companion object {
        /**
         * Poll period in milliseconds shared by all three loops.
         */
        public const val SYSTEM_VOLUME_REFRESH_DELAY: Long = 300L
    }
}
