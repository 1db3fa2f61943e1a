/*
 * Two-value enum, POSITIVE or NEGATIVE, that kotlinx.serialization encodes by constant name.
 */
package org.nortador.desktopapp.service

import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackType {
    POSITIVE, NEGATIVE
}
