package org.nortador.native_audio_controller

import com.sun.jna.Native

/**
 * just use the instance provided by this provider instead of creating your own to avoid creating
 * unnecessary native object
 */
@Suppress("FunctionName")
internal object NativeSystemVolumeControllerProvider {
    /**
     * this instance will be cached reused. this is thread safe
     */
    val nativeVolumeController: NativeVolumeController by lazy {
        // Loads the same AudioController library as the mute provider; each provider calls
        // initialize() once on its own.
        Native.load("AudioController", NativeVolumeController::class.java).apply {
            initialize()
        }
    }

    @JvmName("provideNativeVolumeController")
    fun getNativeVolumeController(): NativeVolumeController = nativeVolumeController
}
