/*
 * Turns volume intents and volume-key presses into changes on an AudioStreamController, and plays
 * a click after a change or an error chime after a refusal. handleIntent decodes the intent's JSON
 * params only once the controller reports that volume control is available. Adjust requests go to
 * up, down or set helpers. Each helper returns whether the caller should play the click. Levels
 * are handled as fractions of 1, converted from percent or cardinal params by getLevelFromParams.
 */
package org.nortador.desktopapp.coresdk.agent.impl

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
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.volume
import org.nortador.desktopapp.sound.sound_effect.ErrorChime
import org.nortador.desktopapp.sound.sound_effect.RcuClickChime
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer

class VolumeAgent(
    private val audioStreamController: AudioStreamController,
    private val soundEffectPlayer: SoundEffectPlayer,
    private val os: OS

) : DesktopAppAgent {
    companion object {
        /**
         * The default step is a quarter of full scale. It is used by both volume keys and by up or
         * down requests that carry no operator, so 0.5 becomes 0.75 on an up request.
         */
        const val VOLUME_CHANGE_STEP: Float = 0.25F

        /**
         * ADJUST_VOLUME and MUTE are matched against intent names. The other values are matched
         * against param fields, and mute_direction is compared with MUTE.lowercase().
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
            const val BLOCKED_EXTERNAL_HDMI_CEC = "I cannot control an external volume source."
        }
    }

    /**
     * Every field defaults to null, so JSON with missing keys still decodes. When both percent and
     * cardinal are present, percent wins.
     */
    @Serializable
    data class SetVolumeParams(
        val volume_control: String? = null,
        val operator: String? = null,
        val cardinal: Int? = null,
        val percent: Int? = null
    )

    /**
     * mute_direction has no default, so params without it fail to decode.
     */
    @Serializable
    data class MuteParams(
        val mute_direction: String
    )

    private val log = KotlinLogging.logger { }

    override val agentName: String
        get() = "volume"

    override var agentVersion: String = "1.0.0"


    /**
     * handleKeyEvent acts on exactly these two key codes.
     */
    private val _handledKeyCodes = setOf(KeyCode.VOL_MINUS, KeyCode.VOL_PLUS)

    override val managedKeyCodes: Set<KeyCode>
        get() = _handledKeyCodes

    /**
     * Only ADJUST_VOLUME and MUTE are handled here; any other intent goes to the DesktopAppAgent
     * default. Blocked paths return before the cue at the end, so the click never plays for them.
     */
    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            Intents.ADJUST_VOLUME -> {
                log.debug { "Adjusting volume" }
                if (audioStreamController.isVolumeControllerAvailable.value) {
                    // The params are decoded only after the availability check. The !! throws if
                    // the intent carries no params.
                    val params = Json.decodeFromJsonElement<SetVolumeParams>(intent.params!!)
                    handleAdjustVolumeIntent(params, intent, intentContext)
                } else if (this.os.isMacOS() && this.audioStreamController.isSoundOutputThroughExternalDisplay.value) {
                    log.debug { "Cannot adjust on mac with output via secondary display" }
                    intentContext.renderBlocked(message = Intents.BLOCKED_EXTERNAL_HDMI_CEC)
                } else intentContext.renderBlocked()
                // handleAdjustVolumeIntent gives its own cue
                return
            }

            Intents.MUTE -> {
                if (audioStreamController.isVolumeControllerAvailable.value) {
                    val params = Json.decodeFromJsonElement<MuteParams>(intent.params!!)
                    // There is no return after a mute, so control falls through to the click cue
                    // below.
                    handleMuteIntent(params)
                } else if (this.os.isMacOS() && this.audioStreamController.isSoundOutputThroughExternalDisplay.value) {
                    intentContext.renderBlocked(message = Intents.BLOCKED_EXTERNAL_HDMI_CEC)
                    return
                } else {
                    intentContext.renderBlocked()
                    return
                }
            }

            else -> {
                super.handleIntent(intent, intentContext)
                return
            }
        }
        // This is reached only from a successful MUTE branch.
        this.cue()
        log.debug("Updated volume level is ${this.audioStreamController.volumeStream.value.value}")
    }


    /**
     * Only the Down action changes volume, so one press and release moves it by a single step.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        when (event.keyCode) {
            KeyCode.VOL_PLUS -> {
                if (event.keyAction == KeyEventAction.Down) {
                    adjustVolumePercent(VOLUME_CHANGE_STEP)
                }
            }

            KeyCode.VOL_MINUS -> {
                if (event.keyAction == KeyEventAction.Down) {
                    adjustVolumePercent(-VOLUME_CHANGE_STEP)
                }
            }

            else -> {
                log.warn { "Received unexpected key event: ${event.keyCode}" }
            }
        }
    }

    private suspend fun handleMuteIntent(params: MuteParams) {
        log.debug { "Handling mute volume: $params" }
        // Only "mute" and "unmute" act. Any other direction changes nothing, yet handleIntent
        // still plays the click.
        when (params.mute_direction) {
            Intents.MUTE.lowercase() -> this.audioStreamController.mute()

            Intents.UN_MUTE -> this.audioStreamController.unMute()
        }

    }

    private suspend fun handleAdjustVolumeIntent(params: SetVolumeParams, intent: Intent, intentContext: IntentContext) {
        log.debug { "Handling adjust volume intent: $params" }

        // A missing or empty volume_control is treated as a set request. An unknown value yields
        // false, so no click plays.
        val volumeAdjusted = when (params.volume_control) {
            Intents.UP_VOLUME -> handleUpVolume(intent, intentContext, params)

            Intents.DOWN_VOLUME -> handleDownVolume(intent, intentContext, params)

            Intents.SET_VOLUME, Intents.TO, "", null -> handleSetVolume(intent, intentContext, params)

            else -> false
        }
        if (volumeAdjusted) {
            this.cue()
            log.debug("Updated volume level is ${this.audioStreamController.volumeStream.value.value}")
        }
    }

    /**
     * This plays the error chime, and it is used each time a request is refused.
     */
    private fun playChime() {
        this.soundEffectPlayer.play(ErrorChime)
    }

    private suspend fun setVolumePercent(level: Float) {
        // No range check happens in this method.
        this.audioStreamController.setVolume(volume(level))
    }

    private suspend fun adjustVolumePercent(delta: Float) {
        // The step is added to the current value held by volumeStream, not clamped here; 0.9 plus
        // 0.25 passes 1.15 to volume.
        val finalVolume = this.audioStreamController.volumeStream.value.value + delta
        setVolumePercent(finalVolume)
    }

    /**
     * At max, the request is refused with the error chime before the operator is looked at, even
     * for an absolute "to" target.
     */
    private suspend fun handleUpVolume(intent: Intent, intentContext: IntentContext, params: SetVolumeParams): Boolean {
        if (audioStreamController.volumeIsAtMax()) {
            log.debug { "Will not adjust up volume it is already at max" }
            this.playChime()
            return false
        }
        // With neither percent nor cardinal, the level falls back to one step.
        val level = getLevelFromParams(params) ?: VOLUME_CHANGE_STEP
        when (params.operator) {
            Intents.TO -> {
                // A percent of 150 gives 1.5, which is refused here.
                if (level < 0 || level > 1) {
                    log.debug { "Will not adjust up volume as requested value is out of range (0.0 to 1.0): $level" }
                    this.playChime()
                    return false
                }
                log.debug { "Handling up volume. Setting $level%" }
                this.setVolumePercent(level)
                return true
            }

            Intents.BY -> {
                log.debug { "Handling up volume. Increasing $level%" }
                this.adjustVolumePercent(level)
                return true
            }

            // With no operator, the step is used even if a percent was given.
            null -> {
                log.debug { "Handling up volume. Increasing 25% as step" }
                this.adjustVolumePercent(VOLUME_CHANGE_STEP)
                return true
            }

            else -> {
                // An unrecognised operator defers to the base handler but still returns true, so
                // the click plays.
                super.handleIntent(intent, intentContext)
                return true
            }
        }
    }

    private suspend fun handleDownVolume(
        intent: Intent,
        intentContext: IntentContext,
        params: SetVolumeParams
    ): Boolean {
        // There is no max or min check before acting. The negative default only matters for "to",
        // where -0.25 fails the range check and plays the chime.
        val level = getLevelFromParams(params) ?: -VOLUME_CHANGE_STEP
        when (params.operator) {
            Intents.TO -> {
                if (level < 0 || level > 1) {
                    log.debug { "Will not adjust down volume as requested value is out of range (0.0 to 1.0): $level" }
                    this.playChime()
                    return false
                }
                log.debug { "Handling down volume. Setting $level%" }
                this.setVolumePercent(level)
                return true
            }

            Intents.BY -> {
                log.debug { "Handling down volume. Decreasing $level%" }
                // The level is recomputed and negated here, so cardinal 3 lowers volume by 0.3 and
                // a missing amount lowers it by 0.25.
                this.adjustVolumePercent(-(getLevelFromParams(params) ?: VOLUME_CHANGE_STEP))
                return true
            }

            null -> {
                log.debug { "Handling down volume. Decreasing 25% as step" }
                this.adjustVolumePercent(-VOLUME_CHANGE_STEP)
                return true
            }

            else -> {
                super.handleIntent(intent, intentContext)
                return true
            }
        }
    }

    private suspend fun handleSetVolume(
        intent: Intent,
        intentContext: IntentContext,
        params: SetVolumeParams
    ): Boolean {
        // Without a level, this returns true, so the caller still plays the click although nothing
        // changed.
        val level = getLevelFromParams(params) ?: run {
            log.debug { "Avoid handling set volume. No level provided" }
            return true
        }
        log.debug { "Handling set volume. Final value $level%" }
        // Only an exact 1.0 target is refused at max; 0.9 at max is applied.
        if (audioStreamController.volumeIsAtMax() && level == 1.0f) {
            log.debug { "Will not adjust up volume it is already at max" }
            this.playChime()
            return false
        }
        when (params.operator) {
            // "by" is not accepted for a set request and falls to the base handler.
            Intents.TO, "", null -> {
                log.debug { "Handling volume. Final value $level%" }
                this.setVolumePercent(level)
                return true
            }

            else -> {
                super.handleIntent(intent, intentContext)
                return true
            }
        }
    }

    // A cardinal counts in steps of ten percent; the result is a fraction of 1.
    private fun getLevelFromParams(params: SetVolumeParams): Float? {
        // Cardinal 5 becomes 50 percent, giving 0.5. With percent 30 and cardinal 5, percent gives
        // 0.3.
        val percent = params.percent ?: params.cardinal?.times(10)
        val level = percent?.div(100.0f)
        return level
    }

    /**
     * This click marks a successful change, in contrast to the error chime used for refusals.
     */
    private fun cue() {
        this.soundEffectPlayer.play(RcuClickChime)
    }

}
