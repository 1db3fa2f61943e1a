/*
 * Two text formats a caller can choose: plain TEXT or SSML.
 */
package org.nortador.core.tts.model

enum class TextFormat {
    TEXT,
    SSML
}
