package org.nortador.desktopapp.extendedtimers

import kotlin.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimer

internal fun ExtendedTimer.pauseTimer() = copy(state = ExtendedTimer.State.Paused)

internal fun ExtendedTimer.resumeTimer() = copy(state = ExtendedTimer.State.Running)

internal fun ExtendedTimer.showTimer() = copy(visibility = ExtendedTimer.Visibility.Visible)

internal fun ExtendedTimer.hideTimer() = copy(visibility = ExtendedTimer.Visibility.Hidden)

internal fun ExtendedTimer.finishTimer() = copy(state = ExtendedTimer.State.Finished)

/**
 * Restarting resets the remaining time and display to the initial duration and forces Running from
 * any state; visibility is kept.
 */
internal fun ExtendedTimer.restartTimer() = copy(
    timerTime = initialDuration.toTimerTime(),
    remainingDuration = initialDuration,
    state = ExtendedTimer.State.Running,
)

/**
 * Hours appear only from one whole hour up: 3725 s gives "01:02:05", while 125 s gives "02:05".
 */
private fun Duration.toTimerTime() = if (inWholeHours > 0) {
    "%02d:%02d:%02d".format(
        inWholeHours,
        inWholeMinutes % 60,
        inWholeSeconds % 60
    )
} else {
    "%02d:%02d".format(
        inWholeMinutes % 60,
        inWholeSeconds % 60
    )
}

/**
 * Produces {"timers": [...]} with one encoded entry per timer; an empty list gives an empty array.
 */
fun List<ExtendedTimer>.toAgentContext() = JsonObject(
    mapOf("timers" to JsonArray(map { timer ->
        Json.encodeToJsonElement(ExtendedTimer.serializer(), timer)
    }))
)
