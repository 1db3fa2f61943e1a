/*
 * Wraps a list of strings, serialized by kotlinx.serialization under the key "voices".
 */
package org.nortador.core.tts.model

import kotlinx.serialization.Serializable

/**
 * With no default value, decoding fails when "voices" is missing.
 */
@Serializable data class VoicesResponse(val voices: List<String>)
