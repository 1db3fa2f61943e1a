package org.nortador.desktopapp.service

interface FeedbackService {
    suspend fun send(type: FeedbackType, input: FeedbackInput): String
}
