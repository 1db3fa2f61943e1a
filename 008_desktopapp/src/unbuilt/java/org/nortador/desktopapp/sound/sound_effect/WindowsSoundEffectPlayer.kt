/*
 * Plays sound effects on one background thread so callers never wait for audio. The WAV player
 * reads files copied out of jar resources into a temp directory, and a lazily created fallback
 * player takes over if initialization or any playback throws AudioPlayerException. play only
 * queues the effect. The thread initializes the player first, then plays queued effects one at a
 * time. Once useFallback is set it is never cleared.
 */
package org.nortador.desktopapp.sound.sound_effect

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import kotlin.time.measureTime
import mu.KLogger
import mu.KotlinLogging
import org.nortador.xaudio.AudioPlayerException
import org.nortador.xaudio.BaseWavPlayer
import org.nortador.xaudio.WavPlayer

internal class WindowsSoundEffectPlayer(
    private val fallbackSoundEffectPlayer: Lazy<SoundEffectPlayer>,
    private val player: BaseWavPlayer = WavPlayer()
) : SoundEffectPlayer {

    companion object {
        /**
         * All instances share this directory, created when the class loads. Files are registered
         * for deletion after it, so they are deleted before it and the directory is empty by then.
         */
        private val dir: Path = Files.createTempDirectory("SoundEffects").also { it.toFile().deleteOnExit() }
    }

    private val logger: KLogger = KotlinLogging.logger {}
    /**
     * Starting the thread in the constructor lets player initialization begin before the first
     * play call.
     */
    private val thread = PlaybackThread().also { it.start() }

    private fun getPath(soundEffect: SoundEffect): String {
        // Only the resource's file name is kept, so two resources with the same name in different
        // folders map to the same file.
        val path = dir.resolve(Paths.get(soundEffect.resourceName).fileName)
        // Each effect is copied at most once per directory, and later calls reuse the file.
        if(!Files.exists(path))  {
            logger.debug { "$soundEffect does not exist in $path, copying from jar resources..." }
            val time = measureTime {
                // A missing resource fails the require with IllegalArgumentException, which the
                // loop's generic handler logs.
                soundEffect.javaClass.getResourceAsStream("/${soundEffect.resourceName}").use { input ->
                    require(input != null) { "Failed to copy resource: ${soundEffect.resourceName}" }
                    Files.copy(input, path, StandardCopyOption.REPLACE_EXISTING)
                    path.toFile().deleteOnExit()
                }
            }
            logger.info { "Done copying $soundEffect to $path in $time" }
        } else {
            logger.debug { "$soundEffect already exists in $path" }
        }

        return path.toAbsolutePath().toString()
    }

    private inner class PlaybackThread :
        Thread("SoundEffectPlayback") {
        private val queue: BlockingQueue<SoundEffect> = LinkedBlockingQueue()
        private var useFallback = false

        override fun run() {
            logger.debug { "Starting sound effect playback thread" }
            val initTime = measureTime {
                // On success, StartChime is copied ahead of time so its first playback skips the
                // copy. On failure, the fallback player is created now rather than on first use.
                runCatching { player.initialize() }
                    .onSuccess { getPath(StartChime) }
                    .onFailure {
                        useFallback = true
                        logger.error(it) { "Failed to initialize player, will fallback to Java audio APIs" }
                        fallbackSoundEffectPlayer.value
                    }
            }
            logger.info { "Initialization of SoundEffectPlayer in $initTime" }

            while (!isInterrupted) {
                try {
                    // block until a sound effect is submitted for playing
                    val sound = queue.take()
                    logger.debug { "Playing $sound" }
                    val playTime = measureTime {
                        try {
                            when {
                                !useFallback -> player.play(getPath(sound))
                                else -> fallbackSoundEffectPlayer.value.play(sound)
                            }
                        } catch (e: AudioPlayerException) {
                            logger.error(e) { "Error playing $sound using xAudio, will fallback to Java audio APIs" }
                            useFallback = true
                            fallbackSoundEffectPlayer.value.play(sound)
                        }
                    }
                    logger.info { "Played $sound in $playTime" }
                } catch (t: InterruptedException) {
                    logger.warn(t) { "Interrupted while sleeping" }
                } catch (e: Exception) {
                    logger.error(e) { "Error playing sound effect" }
                }
            }
        }

        fun submit(soundEffect: SoundEffect) {
            // Clearing first leaves at most one effect waiting, so a new request replaces an
            // unplayed one but does not cut off the one playing.
            queue.clear()
            queue.offer(soundEffect)
        }
    }

    override fun play(soundEffect: SoundEffect) = thread.submit(soundEffect)
}
