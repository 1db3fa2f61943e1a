/*
 * Two-value enum, RCU or VOICE, that kotlinx.serialization encodes by constant name.
 */
package org.nortador.desktopapp.service

import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackInput {
    RCU, VOICE
}
