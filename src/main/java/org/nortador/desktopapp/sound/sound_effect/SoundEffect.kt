package org.nortador.desktopapp.sound.sound_effect

import java.net.URL

sealed interface SoundEffect

object StartChime : SoundEffect
object MenuChime : SoundEffect
object RcuClickChime : SoundEffect
object ErrorChime : SoundEffect

interface SoundEffectPlayer {
    fun play(soundEffect: SoundEffect)
}

/**
 * The sound file of [soundEffect], from the resources under /sounds.
 */
fun getUrl(soundEffect: SoundEffect): URL {
    val name = soundEffect::class.simpleName!!
    return requireNotNull(SoundEffect::class.java.getResource("/sounds/$name.wav")) { "No sound for $name" }
}
