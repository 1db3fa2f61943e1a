/*
 * Serializable timer length given as a unit string and a Long amount.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.Serializable

@Serializable
 data class SetTimerDuration(
  val unit: String,
  val amount: Long
)
