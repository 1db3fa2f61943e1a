/*
 * Routes volume commands from parsed intents and from remote volume keys to an
 * AudioStreamController, with levels as fractions in the 0-1 range. handleIntent first checks that
 * volume control is available, then decodes the JSON params and dispatches to the up, down or set
 * handler, or to mute handling. Each handler works out a target level from percent or cardinal and
 * applies it directly or as a delta from the current level. A successful change plays a click cue,
 * while a refused one plays an error chime instead. Key presses skip intents and move the level by
 * a fixed step.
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
import org.nortador.desktopapp.sound.sound_effect.ErrorChime
import org.nortador.desktopapp.sound.sound_effect.RcuClickChime
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.volume
import org.nortador.sharedui.res.Strings

/**
 * Allow adjusting volume.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
class VolumeAgent(
  private val audioStreamController: AudioStreamController,
  private val soundEffectPlayer: SoundEffectPlayer,
  private val os: OS,
) : DesktopAppAgent {
  companion object {
    object Intents {
      const val ADJUST_VOLUME = "ADJUST_VOLUME"
      const val MUTE = "MUTE"

      /**
       * Values expected in the volume_control and mute_direction fields of intent params, compared
       * as exact strings.
       */
      const val UN_MUTE = "unmute"
      const val UP_VOLUME = "up"
      const val DOWN_VOLUME = "down"
      const val SET_VOLUME = "set"

      /**
       * Values of the operator field: "to" sets an absolute level, "by" applies a relative change.
       */
      const val TO = "to"
      const val BY = "by"
    }
    /**
     * One step is a quarter of the 0-1 range, so from 0.5 a step up asks for 0.75.
     */
    const val VOLUME_CHANGE_STEP = 0.25f
  }

  private val log = KotlinLogging.logger {}

  override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
    when (intent.intent) {
      Intents.ADJUST_VOLUME -> {
        log.debug { "Handling adjust volume intent" }
        // Availability is checked before decoding, and `!!` throws if the intent carries no
        // params.
        if (audioStreamController.isVolumeControllerAvailable.value) {
          val setVolumeIntentParams = Json.decodeFromJsonElement<SetVolumeParams>(intent.params!!)
          handleAdjustVolumeIntent(setVolumeIntentParams, intent, intentContext)
        } else if (os.isMacOS() && audioStreamController.isSoundOutputThroughExternalDisplay.value) {
          log.debug { "Volume control blocked: sound output goes through an external display" }
          intentContext.renderBlocked(Strings.VOLUME_AGENT_BLOCKED_EXTERNAL_HDMI_CEC)
        } else {
          intentContext.renderBlocked()
        }
      }
      Intents.MUTE -> {
        if (audioStreamController.isVolumeControllerAvailable.value) {
          val muteIntentParams = Json.decodeFromJsonElement<MuteParams>(intent.params!!)
          handleMuteIntent(muteIntentParams)
          cue()
          log.debug("Updated volume level is ${audioStreamController.volumeStream.value.value}")
        } else if (os.isMacOS() && audioStreamController.isSoundOutputThroughExternalDisplay.value) {
          intentContext.renderBlocked(Strings.VOLUME_AGENT_BLOCKED_EXTERNAL_HDMI_CEC)
        } else {
          intentContext.renderBlocked()
        }
      }
      else -> super.handleIntent(intent, intentContext)
    }
  }

  override suspend fun handleKeyEvent(event: KeyEvent) {
    when (event.keyCode) {
      // Only the Down action changes volume, so releasing the key does not apply a second step.
      KeyCode.VOL_PLUS -> if (event.keyAction == KeyEventAction.Down) adjustVolumePercent(VOLUME_CHANGE_STEP)
      KeyCode.VOL_MINUS -> if (event.keyAction == KeyEventAction.Down) adjustVolumePercent(-VOLUME_CHANGE_STEP)
      else -> log.warn { "Unhandled key event: $event" }
    }
  }

  override val agentName = "volume"
  override var agentVersion = "1.0.0"

  /**
   * The two volume keys handled in handleKeyEvent.
   */
  override val managedKeyCodes = setOf(
    KeyCode.VOL_MINUS,
    KeyCode.VOL_PLUS,
  )

  private suspend fun handleMuteIntent(muteIntentParams: MuteParams) {
    log.debug { "Handling mute intent: $muteIntentParams" }
    when (muteIntentParams.mute_direction) {
      // MUTE is "MUTE", so lowercasing matches the "mute" value sent in params; any other
      // direction changes nothing.
      Intents.MUTE.lowercase() -> audioStreamController.mute()
      Intents.UN_MUTE -> audioStreamController.unMute()
    }
  }

  private suspend fun handleAdjustVolumeIntent(setVolumeIntentParams: SetVolumeParams, intent: Intent, intentContext: IntentContext) {
    log.debug { "Handling adjust volume intent: $setVolumeIntentParams" }
    // The Boolean result decides whether the click cue plays; false means the change was refused
    // or not understood.
    val hasAdjustedVolume = when (setVolumeIntentParams.volume_control) {
      Intents.UP_VOLUME -> handleUpVolume(intent, intentContext, setVolumeIntentParams)
      Intents.DOWN_VOLUME -> handleDownVolume(intent, intentContext, setVolumeIntentParams)
      // A missing or empty volume_control is treated as a set request.
      Intents.SET_VOLUME, Intents.TO, "", null -> handleSetVolume(intent, intentContext, setVolumeIntentParams)
      else -> false
    }
    if (hasAdjustedVolume) {
      cue()
      log.debug("Updated volume level is ${audioStreamController.volumeStream.value.value}")
    }
  }

  private fun playChime() {
    soundEffectPlayer.play(ErrorChime)
  }

  private suspend fun setVolumePercent(level: Float) {
    // The fraction is converted with the volume() extension before it reaches the controller.
    audioStreamController.setVolume(level.volume())
  }

  private suspend fun adjustVolumePercent(delta: Float) {
    // The delta is added to the level currently held by volumeStream, for example 0.5 + 0.25 =
    // 0.75.
    val newPercent = audioStreamController.volumeStream.value.value + delta
    setVolumePercent(newPercent)
  }

  private suspend fun handleUpVolume(intent: Intent, intentContext: IntentContext, setVolumeIntentParams: SetVolumeParams): Boolean {
    // At max, raising is refused with the error chime and returns false, so no click cue follows.
    if (audioStreamController.volumeIsAtMax()) {
      log.debug { "Volume is already at max" }
      playChime()
      return false
    }

    // With percent 30 or cardinal 3 the level is 0.3; with neither it is one step.
    val level = getLevelFromParams(setVolumeIntentParams) ?: VOLUME_CHANGE_STEP // default to one volume step up
    when (setVolumeIntentParams.operator) {
      Intents.TO -> {
        // Absolute targets must lie in 0-1; percent 150 gives 1.5 and is refused.
        if (level < 0 || level > 1) {
          log.debug { "Volume level out of range: $level" }
          playChime()
          return false
        }
        log.debug { "Setting volume up to $level" }
        setVolumePercent(level)
        return true
      }
      Intents.BY -> {
        log.debug { "Raising volume by $level" }
        adjustVolumePercent(level)
        return true
      }
      else -> if (setVolumeIntentParams.operator == null) {
        log.debug { "Raising volume by default step" }
        adjustVolumePercent(VOLUME_CHANGE_STEP)
        return true
      } else {
        super.handleIntent(intent, intentContext)
        return true
      }
    }
  }

  private suspend fun handleDownVolume(intent: Intent, intentContext: IntentContext, setVolumeIntentParams: SetVolumeParams): Boolean {
    // The fallback is negative here, while the "by" branch below negates the parsed level itself,
    // so percent 20 lowers by 0.2.
    val level = getLevelFromParams(setVolumeIntentParams) ?: -VOLUME_CHANGE_STEP // default to one volume step down
    when (setVolumeIntentParams.operator) {
      Intents.TO -> {
        if (level < 0 || level > 1) {
          log.debug { "Volume level out of range: $level" }
          playChime()
          return false
        }
        log.debug { "Setting volume down to $level" }
        setVolumePercent(level)
        return true
      }
      Intents.BY -> {
        log.debug { "Lowering volume by $level" }
        adjustVolumePercent(-(getLevelFromParams(setVolumeIntentParams) ?: VOLUME_CHANGE_STEP))
        return true
      }
      else -> if (setVolumeIntentParams.operator == null) {
        log.debug { "Lowering volume by default step" }
        adjustVolumePercent(-VOLUME_CHANGE_STEP)
        return true
      } else {
        super.handleIntent(intent, intentContext)
        return true
      }
    }
  }

  private suspend fun handleSetVolume(intent: Intent, intentContext: IntentContext, setVolumeIntentParams: SetVolumeParams): Boolean {
    val level = getLevelFromParams(setVolumeIntentParams)
    if (level == null) {
      log.debug { "No volume level given" }
      return true
    }
    log.debug { "Requested volume level: $level" }
    // Only a request for exactly 1.0 (percent 100 or cardinal 10) is refused at max; other levels
    // are applied.
    if (audioStreamController.volumeIsAtMax() && level == 1f) {
      log.debug { "Volume is already at max" }
      playChime()
      return false
    }
    when (setVolumeIntentParams.operator) {
      // No operator, an empty one, or "to" all set the level absolutely.
      Intents.TO, "", null -> {
        log.debug { "Setting volume to $level" }
        setVolumePercent(level)
        return true
      }
      else -> {
        super.handleIntent(intent, intentContext)
        return true
      }
    }
  }

  /* Level in the 0-1 range: percent / 100, or cardinal counted as tens of percent */
  private fun getLevelFromParams(params: SetVolumeParams): Float? {
    val percent = params.percent ?: params.cardinal?.let { it * 10 }
    return percent?.let { it / 100f }
  }

  private fun cue() {
    soundEffectPlayer.play(RcuClickChime)
  }

  /**
   * Decoded from intent params by kotlinx.serialization, and the property names must match the
   * JSON keys; mute_direction has no default, so params lacking it fail to decode.
   */
  @Serializable
  data class MuteParams(
    val mute_direction: String, // "mute" or "unmute"
  )

  /**
   * Every field defaults to null, so any subset of keys decodes, and the handlers treat null as
   * "not given".
   */
  @Serializable
  data class SetVolumeParams(
    val volume_control: String? = null,
    val operator: String? = null,
    val cardinal: Int? = null,
    val percent: Int? = null,
  )
}
