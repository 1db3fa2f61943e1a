/*
 * Sends one synthesize request with the given headers and returns the body text, or null.
 */
package org.nortador.core.tts

interface SynthesizeEndpointProvider {
    suspend fun get(headers: Map<String, String>): String?
}
