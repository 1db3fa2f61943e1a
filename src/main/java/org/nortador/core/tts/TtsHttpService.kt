package org.nortador.core.tts

interface TtsHttpService {
    /**
     * Injected into NortadorTtsImpl, so the HTTP layer can be swapped without touching parsing.
     */
    val synthesizeEndpointProvider: SynthesizeEndpointProvider
}
