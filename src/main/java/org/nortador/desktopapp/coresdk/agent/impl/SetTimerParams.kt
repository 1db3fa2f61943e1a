/*
 * Wraps one timer duration, serialized under the name timer_duration rather than duration.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
 data class SetTimerParams(
  @SerialName("timer_duration") val duration: SetTimerDuration
)
