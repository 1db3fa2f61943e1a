package org.nortador.desktopapp.service

enum class FeedbackType { POSITIVE, NEGATIVE }

enum class FeedbackInput { RCU }

interface FeedbackService {
    suspend fun send(type: FeedbackType, input: FeedbackInput)
}
