package org.nortador.native_audio_controller

import com.sun.jna.Native

/**
 * just use the instance provided by this provider instead of creating your own to avoid creating
 * unnecessary object
 */
@Suppress("FunctionName")
internal object NativeMuteControllerProvider {
    /**
     * this instance will be cached reused. this is thread safe
     */
    val nativeMuteController: NativeMuteController by lazy {
        // lazy runs this block once, so initialize() is called on first access only.
        Native.load("AudioController", NativeMuteController::class.java).apply {
            initialize()
        }
    }

    @JvmName("provideNativeMuteController")
    fun getNativeMuteController(): NativeMuteController = nativeMuteController
}
