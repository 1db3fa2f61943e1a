/*
 * Plays four sound effects as JavaFX audio clips loaded from resource URLs. The start chime loads
 * eagerly in the constructor, which logs its load time. The other three load through lazy
 * delegates, so their first play pays the loading cost. Each play call picks the clip for the
 * effect, starts it and logs the effect.
 */
package org.nortador.desktopapp.sound.sound_effect

import javafx.scene.media.AudioClip
import mu.KotlinLogging
import kotlin.time.TimeSource

class DefaultSoundEffectPlayer : SoundEffectPlayer {
    private val logger = KotlinLogging.logger {}
    private val startChime: AudioClip

    // Load lazily to not increases startup time
    private val menuChime: AudioClip by lazy { loadAudioClip(MenuChime) }
    private val rcuClickChime: AudioClip by lazy { loadAudioClip(RcuClickChime) }
    private val errorChime: AudioClip by lazy { loadAudioClip(ErrorChime) }

    init {
        TimeSource.Monotonic.markNow().let { mark ->
            startChime = loadAudioClip(StartChime)
            logger.info { "SoundEffectPlayer initialized in ${mark.elapsedNow()}" }
        }
    }

    private fun loadAudioClip(soundEffect: SoundEffect): AudioClip {
        return AudioClip(getUrl(soundEffect).toExternalForm())
    }

    override fun play(soundEffect: SoundEffect) {
        // Inside with, this is the effect, so player fields need the qualified this. The when is
        // used as a value without an else, so every SoundEffect case must have a branch.
        with(soundEffect) {
            when (this) {
                ErrorChime -> {
                    this@DefaultSoundEffectPlayer.errorChime
                }

                MenuChime -> {
                    this@DefaultSoundEffectPlayer.menuChime
                }

                RcuClickChime -> {
                    this@DefaultSoundEffectPlayer.rcuClickChime
                }

                StartChime -> {
                    this@DefaultSoundEffectPlayer.startChime
                }
            }.play()
            logger.info { "Played sound effect $this" }
        }

    }
}
