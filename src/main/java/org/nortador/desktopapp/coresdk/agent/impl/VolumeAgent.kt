/*
 * Routes voice intents and remote-control volume keys to audio volume and mute changes, on a 0.0
 * to 1.0 volume scale. handleIntent checks that a volume controller is available, decodes the JSON
 * params and dispatches to the up, down, set or mute handlers. Key presses go to the keyboard
 * service, except on macOS, where the agent changes the volume itself. After a successful change,
 * cue plays a click, and a rejected request plays an error chime. Neither sound plays while
 * text-to-speech or a timer sound is playing.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.math.abs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

import mu.KotlinLogging

import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.plus
import org.nortador.desktopapp.sound.volume
import org.nortador.desktopapp.sound.sound_effect.ErrorChime
import org.nortador.desktopapp.sound.sound_effect.RcuClickChime
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.res.Strings
import org.nortador.timers.domain.ExtendedTimersBL

class VolumeAgent(
    private val audioStreamController: AudioStreamController,
    private val soundEffectPlayer: SoundEffectPlayer,
    private val textToSpeechPlayer: TextToSpeechPlayer,
    private val extendedTimersBL: ExtendedTimersBL,
    private val keyboardService: KeyboardService,
    private val os: OS,
) : DesktopAppAgent {

    private val log = KotlinLogging.logger {}
    override val agentName: String = "volume"
    override var agentVersion: String = "1.0.0"

    /**
     * These are the only key codes handleKeyEvent acts on; any other code is logged as a warning.
     */
    private val _handledKeyCodes = setOf(KeyCode.VOL_MINUS, KeyCode.VOL_PLUS)
    override val managedShortPressKeyCodes: Set<KeyCode> = _handledKeyCodes

    /**
     * Property names match the JSON keys in the intent params, and every field may be absent. The
     * percent field takes precedence over cardinal, and cardinal is scaled by ten, so a cardinal
     * of 3 means 30 percent.
     */
    @Serializable
    data class SetVolumeParams(
        val volume_control: String? = null,
        val operator: String? = null,
        val cardinal: Int? = null,
        val percent: Int? = null
    )

    /**
     * This field has no default, so decoding throws when the params lack mute_direction.
     */
    @Serializable
    data class MuteParams(
        val mute_direction: String,
    )

    companion object {
        /**
         * One step is a tenth of the 0.0 to 1.0 scale, or 10 percent.
         */
        const val VOLUME_CHANGE_STEP: Float = 0.10F

        /**
         * ADJUST_VOLUME and MUTE are compared with the intent name, and the lowercase values are
         * compared with values inside the params.
         */
        object Intents {
            const val ADJUST_VOLUME = "ADJUST_VOLUME"
            const val MUTE = "MUTE"
            const val UN_MUTE = "unmute"
            const val UP_VOLUME = "up"
            const val DOWN_VOLUME = "down"
            const val SET_VOLUME = "set"
            const val TO = "to"
            const val BY = "by"
        }
    }


    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            Intents.ADJUST_VOLUME -> {
                log.debug { "Adjusting volume" }
                if (audioStreamController.isVolumeControllerAvailable) {
                    // The !! throws when the intent carries no params.
                    val params = Json.decodeFromJsonElement<SetVolumeParams>(intent.params!!)
                    handleAdjustVolumeIntent(params, intent, intentContext)
                } else if (os.isMacOS() && audioStreamController.isSoundOutputThroughExternalDisplay) {
                    // On mac, volume can't be adjusted while sound goes out through an external display
                    log.debug { "Cannot adjust on mac with output via secondary display" }
                    intentContext.renderBlocked(Strings.VOLUME_AGENT_BLOCKED_EXTERNAL_HDMI_CEC)
                } else {
                    intentContext.renderBlocked()
                }
                // This returns before the trailing cue, because handleAdjustVolumeIntent plays its
                // own cue and only does so when the volume changed.
                return
            }
            Intents.MUTE -> {
                if (audioStreamController.isVolumeControllerAvailable) {
                    val params = Json.decodeFromJsonElement<MuteParams>(intent.params!!)
                    // The mute branch falls through to the cue below, even when mute_direction
                    // matched neither value and nothing changed.
                    handleMuteIntent(params)
                } else if (os.isMacOS() && audioStreamController.isSoundOutputThroughExternalDisplay) {
                    // On mac, volume can't be adjusted while sound goes out through an external display
                    intentContext.renderBlocked(Strings.VOLUME_AGENT_BLOCKED_EXTERNAL_HDMI_CEC)
                    return
                } else {
                    intentContext.renderBlocked()
                    return
                }
            }
            else -> return super.handleIntent(intent, intentContext)
        }
        cue()
        log.debug("Updated volume level is ${audioStreamController.volumeStream}")
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        when (event.keyCode) {
            // Only key-down actions act, so the matching key-up of each press is ignored.
            KeyCode.VOL_PLUS -> if (event.keyAction == KeyEventAction.Down) {
                if (!os.isMacOS()) {
                    keyboardService.volumeUp()
                } else {
                    // The volume is changed directly only when output is not through an external
                    // display; otherwise the press only plays the error chime.
                    if (!audioStreamController.isSoundOutputThroughExternalDisplay) {
                        adjustVolumePercent(VOLUME_CHANGE_STEP)
                        cue()
                    } else {
                        playChime()
                    }
                }
            }
            KeyCode.VOL_MINUS -> if (event.keyAction == KeyEventAction.Down) {
                if (!os.isMacOS()) {
                    keyboardService.volumeDown()
                } else {
                    if (!audioStreamController.isSoundOutputThroughExternalDisplay) {
                        adjustVolumePercent(-VOLUME_CHANGE_STEP)
                        cue()
                    } else {
                        playChime()
                    }
                }
            }
            else -> log.warn { "Received unexpected key event: ${event.keyCode}" }
        }
    }

    private suspend fun handleMuteIntent(params: MuteParams) {
        log.debug { "Handling mute volume: $params" }
        // The direction must equal "mute", the lowercased MUTE constant, or "unmute"; any other
        // value is silently ignored.
        when (params.mute_direction) {
            Intents.MUTE.lowercase() -> {
                audioStreamController.mute()
            }

            Intents.UN_MUTE -> {
                audioStreamController.unMute()
            }
        }
    }

    private suspend fun handleAdjustVolumeIntent(
        params: SetVolumeParams,
        intent: Intent,
        intentContext: IntentContext,
    ) {
        log.debug { "Handling adjust volume intent: $params" }
        // An empty, "to", "set" or missing control means an absolute set. An unknown control
        // returns false, so no cue plays.
        val volumeAdjusted = when (params.volume_control) {
            Intents.UP_VOLUME -> handleUpVolume(intent, intentContext, params)
            Intents.DOWN_VOLUME -> handleDownVolume(intent, intentContext, params)
            "", Intents.TO, Intents.SET_VOLUME, null -> handleSetVolume(intent, intentContext, params)
            else -> false
        }
        if (volumeAdjusted) {
            cue()
            log.debug("Updated volume level is ${audioStreamController.volumeStream}")
        }
    }

    /**
     * The error chime is skipped while other sound is playing, so that sound is not interrupted.
     */
    private fun playChime() {
        if (!isPlayingSound()) {
            soundEffectPlayer.play(ErrorChime)
        }
    }

    private suspend fun setVolumePercent(level: Float) {
        audioStreamController.setVolume(volume(level))
    }

    /**
     * Adjusts the volume level by the given delta
     * delta: 0% to 100% mapped to value 0.0 to 1.0
     */
    private suspend fun adjustVolumePercent(delta: Float) {
        // With a current volume of 0.40 and a delta of -0.10, the target is 0.30. No bounds are
        // applied here; the sum goes straight to setVolumePercent.
        val currentVolume = audioStreamController.volumeStream
        val finalVolume = currentVolume + delta
        setVolumePercent(finalVolume)
    }

    /**
     * Increases volume by specified amount, or step if percent or cardinal are not defined
     */
    private suspend fun handleUpVolume(
        intent: Intent,
        intentContext: IntentContext,
        params: SetVolumeParams,
    ): Boolean {
        // The max check happens before the operator is read, so even an "up to" request is refused
        // at full volume.
        if (audioStreamController.volumeIsAtMax()) {
            log.debug { "Will not adjust up volume it is already at max" }
            playChime()
            return false
        }
        // A percent of 25 gives 0.25, and a cardinal of 3 gives 30, which becomes 0.30. With
        // neither field, the quantity falls back to one step.
        val adjustValue = params.percent ?: params.cardinal?.times(10)
        var adjustQuantity = adjustValue?.let {
            it / 100F
        } ?: VOLUME_CHANGE_STEP

        when (params.operator) {
            Intents.TO -> {
                // Only the absolute "to" form is range-checked; relative changes are passed on
                // unchecked.
                if (adjustQuantity < 0.0F || adjustQuantity > 1.0F) {
                    log.debug { "Will not adjust up volume as requested value is out of range (0.0 to 1.0): $adjustQuantity" }
                    playChime()
                    return false
                }
                log.debug { "Handling up volume. Setting $adjustQuantity%" }
                setVolumePercent(adjustQuantity)
            }

            Intents.BY -> {
                log.debug { "Handling up volume. Increasing $adjustQuantity%" }
                adjustVolumePercent(adjustQuantity)
            }

            // Without an operator, any given percent or cardinal is discarded and a fixed 0.10
            // step is used.
            null -> {
                log.debug { "Handling up volume. Increasing 10% as step" }
                adjustQuantity = 0.10F
                adjustVolumePercent(adjustQuantity)
            }

            else -> super.handleIntent(intent, intentContext)
        }

        return true
    }

    /**
     * Decreases volume by specified amount, or step if percent or cardinal are not defined
     */
    private suspend fun handleDownVolume(
        intent: Intent,
        intentContext: IntentContext,
        params: SetVolumeParams,
    ): Boolean {
        // Without a percent or cardinal, this defaults to -0.10. An "down to" request with no
        // level therefore fails the range check below and chimes.
        val adjustValue = params.percent ?: params.cardinal?.times(10)
        var finalVolumePercent = adjustValue?.let {
            it / 100F
        } ?: -VOLUME_CHANGE_STEP

        when (params.operator) {
            Intents.TO -> {
                if (finalVolumePercent < 0.0F || finalVolumePercent > 1.0F) {
                    log.debug { "Will not adjust down volume as requested value is out of range (0.0 to 1.0): $finalVolumePercent" }
                    playChime()
                    return false
                }
                log.debug { "Handling down volume. Setting $finalVolumePercent%" }
                setVolumePercent(finalVolumePercent)
            }

            Intents.BY -> {
                log.debug { "Handling down volume. Decreasing $finalVolumePercent%" }
                // The abs call makes the sign of the amount irrelevant: a percent of 20 or of -20
                // both lower the volume by 0.20.
                adjustVolumePercent(-abs(finalVolumePercent))
            }

            // As in handleUpVolume, a missing operator ignores any amount and uses a fixed -0.10
            // step.
            null -> {
                finalVolumePercent = -VOLUME_CHANGE_STEP
                log.debug { "Handling down volume. Decreasing 10% as step" }
                adjustVolumePercent(finalVolumePercent)
            }

            else -> super.handleIntent(intent, intentContext)
        }

        return true
    }

    /**
     * Sets the volume level to the specified amount
     */
    private suspend fun handleSetVolume(
        intent: Intent,
        intentContext: IntentContext,
        params: SetVolumeParams,
    ): Boolean {
        val adjustValue = getLevelFromParams(params)

        // A missing level returns true, so the caller still plays the cue although nothing was
        // set.
        if (adjustValue == null) {
            log.debug { "Avoid handling set volume. No level provided" }
            return true
        } else {
            log.debug { "Handling set volume. Final value $adjustValue%" }
        }

        // The request is refused only when the volume is already at max and the target is exactly
        // 1.0. Any other target proceeds, including lower ones.
        if (audioStreamController.volumeIsAtMax() && adjustValue == 1.0F) {
            log.debug { "Will not adjust up volume it is already at max" }
            playChime()
            return false
        }

        // Unlike the up and down handlers, no 0.0 to 1.0 range check is done before setting.
        when (params.operator) {
            Intents.TO, "", null -> {
                log.debug { "Handling volume. Final value $adjustValue%" }
                setVolumePercent(adjustValue)
            }

            else -> super.handleIntent(intent, intentContext)
        }
        return true
    }

    private fun getLevelFromParams(params: SetVolumeParams): Float? {
        // A percent of 45 gives 0.45, and a cardinal of 7 gives 70, which becomes 0.70; the
        // division by 100F is floating-point. The result is null only when both fields are absent.
        val intLevel = params.percent ?: params.cardinal?.times(10)
        return intLevel?.let {
            it / 100F
        }
    }

    private fun cue() {
        if (!isPlayingSound()) {
            soundEffectPlayer.play(RcuClickChime)
        }
    }

    private fun isPlayingSound(): Boolean {
        // Text-to-speech and timer sounds both count, so either one suppresses the click and error
        // chimes.
        return textToSpeechPlayer.isPlaying || extendedTimersBL.isPlayingSound()
    }
}
