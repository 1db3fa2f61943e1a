/*
 * JNA maps each method by name to a native function of the loaded library.
 */
package org.nortador.native_audio_controller

import com.sun.jna.Library

@Suppress("FunctionName")
interface NativeMuteController : Library {
    fun initialize(): Boolean

    fun unInitialize()

    fun mute()

    fun unmute()
}
