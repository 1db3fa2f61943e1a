package org.nortador.desktopapp.service

import org.nortador.core.spacecontextservice.model.FinalTranscript

interface TranscriptionModeService {
    suspend fun processTranscription(transcription: FinalTranscript)
    suspend fun saveTransition()
}
