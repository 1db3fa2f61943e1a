package org.nortador.desktopapp.service

import org.nortador.core.spacecontextservice.model.FinalTranscript

interface TranscriptionModeService {
    suspend fun send(transcriptionText: String)
    suspend fun processTranscription(transcription: FinalTranscript) = send(transcription.text)
    suspend fun saveTransition()
}
