/*
 * Plays sound effects on Windows through an xAudio wav player, or through a lazily created
 * fallback player if that one fails to initialize. Calls to play are handed to one background
 * thread, which initializes the player, then takes effects from a queue and plays them one at a
 * time. Each effect's resource is copied once into a temp directory so the player can open it by
 * absolute path.
 */
package org.nortador.desktopapp.sound.sound_effect

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import kotlin.Lazy
import kotlin.io.path.exists
import kotlin.time.measureTime
import mu.KotlinLogging
import org.nortador.xaudio.BaseWavPlayer
import org.nortador.xaudio.WavPlayer

class WindowsSoundEffectPlayer(
  private val fallbackSoundEffectPlayer: Lazy<SoundEffectPlayer>,
  private val player: BaseWavPlayer = WavPlayer(),
) : SoundEffectPlayer {
  private val logger = KotlinLogging.logger { }

  companion object {
    /**
     * Shared by every instance, so a file copied by one player is reused by the others.
     */
    private val dir: Path = Files.createTempDirectory("SoundEffects").also { it.toFile().deleteOnExit() }
  }

  private fun getPath(soundEffect: SoundEffect): String {
    // Only the file-name part of the resource name is kept, so "sounds/chime.wav" becomes
    // dir/chime.wav.
    val path = dir.resolve(Paths.get(soundEffect.resourceName).fileName)
    if (path.exists().not()) {
      logger.debug { "Saving $soundEffect to $path" }
      val time = measureTime {
        soundEffect::class.java.getResourceAsStream("/${soundEffect.resourceName}")
          ?.use {
            Files.copy(it, path, StandardCopyOption.REPLACE_EXISTING)
          }
          ?: throw IllegalArgumentException("Failed to copy resource: ${soundEffect.resourceName}")
      }
      logger.info { "Saved $soundEffect to $path, in $time" }
    } else {
      logger.debug { "File for $soundEffect already exits: $path" }
    }
    return path.toAbsolutePath().toString()
  }

  override fun play(soundEffect: SoundEffect) = thread.submit(soundEffect)

  //region Playback thread
  private val thread = PlaybackThread().apply { start() }

  private inner class PlaybackThread : Thread("SoundEffectPlayback") {
    private val queue: BlockingQueue<SoundEffect> = LinkedBlockingQueue()
    private var useFallback = false

    override fun run() {
      logger.debug { "Initializing..." }
      val initTime = measureTime {
        // On failure, useFallback routes every later effect to the fallback, and reading its value
        // creates the fallback now rather than on the first play.
        runCatching { player.initialize() }
          // Preload sound effects
          .onSuccess { getPath(StartChime) }
          .onFailure { e ->
            useFallback = true
            logger.error(e) { "Error initializing xAudio, will fallback to Java audio APIs" }
            fallbackSoundEffectPlayer.value
          }
      }
      logger.info { "Initialized in $initTime" }
      while (isInterrupted.not()) {
        try {
          val playing = queue.take()
          logger.debug { "Playing $playing..." }
          val playTime = measureTime {
            if (useFallback.not()) {
              player.play(getPath(playing))
            } else {
              fallbackSoundEffectPlayer.value.play(playing)
            }
          }
          logger.info { "Played $playing in $playTime" }
        } catch (t: InterruptedException) {
          logger.warn(t) { "Interrupted" }
        } catch (e: Exception) {
          logger.error(e) { "Error playing sound effect" }
        }
      }
    }

    fun submit(soundEffect: SoundEffect) {
      // Clearing first leaves at most one waiting effect: submitting A then B while another sound
      // plays drops A. The lock keeps clear and offer together when several callers submit.
      synchronized(this) {
        queue.clear()
        queue.offer(soundEffect)
      }
    }
  }
  //endregion
}
