package org.nortador.desktopapp.ptt

import java.util.concurrent.CancellationException
import org.nortador.core.audio.SpeechSession

// A cancelled session is closed quietly; any other error fails it.
internal suspend fun SpeechSession.failOrClose(t: Throwable) {
    // Close errors are dropped, so a cancellation never becomes a failure.
    if (t is CancellationException) {
        runCatching { close() }
    } else {
        fail(t)
    }
}
