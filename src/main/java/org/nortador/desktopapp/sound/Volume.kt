package org.nortador.desktopapp.sound

/**
 * A volume level from 0 (silent) to 1 (full).
 */
@JvmInline
value class Volume(val value: Float)

fun volume(level: Float): Volume = Volume(level.coerceIn(0f, 1f))

operator fun Volume.plus(delta: Float): Float = value + delta

interface MuteStreamController {
    suspend fun mute()
    suspend fun unMute()
}

enum class MuteAction { Mute, UnMute }
