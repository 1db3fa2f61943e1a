package org.nortador.desktopapp.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.UserTranscription
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TranscriptionServiceTest {
    private val transcriptions = MutableSharedFlow<UserTranscription>()
    private val useCase = object : ObserveUserTranscriptionUseCase {
        override val isInTranscriptionMode = MutableStateFlow(false)
        override val userTranscription = transcriptions
        override val finalUnprocessedTranscription = emptyFlow<Nothing>()
        override suspend fun toggleTranscriptionMode() = false
    }

    @Test
    fun `the previous command is the one before the request, and none is kept after logout`() = runBlocking {
        val service = TranscriptionServiceImpl(lazy { useCase })
        service.start()
        withTimeout(5000) { while (transcriptions.subscriptionCount.value == 0) Thread.sleep(10) }
        transcriptions.emit(UserTranscription("open the weather", "r1"))
        transcriptions.emit(UserTranscription("set a timer", "r2"))
        transcriptions.emit(UserTranscription("make the last command a shortcut", "r3"))
        withTimeout(5000) { while (service.getPreviousTranscript("r4") != "make the last command a shortcut") Thread.sleep(10) }

        assertEquals("set a timer", service.getPreviousTranscript("r3"))
        assertNull(service.getPreviousTranscript("r1"))

        service.stop()
        assertNull(service.getPreviousTranscript("r4"))
    }
}
