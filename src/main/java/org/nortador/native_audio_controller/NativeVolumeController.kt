package org.nortador.native_audio_controller

import com.sun.jna.Library

/**
 * Loads the same AudioController library as NativeMuteController, so initialize and unInitialize
 * reach the same native functions.
 */
@Suppress("FunctionName")
interface NativeVolumeController : Library {

    /**
     * @return a boolean indicating success of initialization
     */
    fun initialize(): Boolean

    fun unInitialize()

    /**
     * @return the current system volume after has been set,
     * otherwise negative integer which represents an error
     */
    fun setSystemVolume(volume: Float): Float

    /**
     * @return the current system volume, otherwise negative integer which represents an error
     */
    fun getSystemVolume(): Float
}
