/*
 * Builds a TimerImpl for each id and duration; all timers from one factory share its scope, which
 * defaults to the IO dispatcher.
 */
package org.nortador.desktopapp.timer

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class TimerFactoryImpl(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : (String, Duration) -> Timer {

    override fun invoke(id: String, duration: Duration): Timer =
        TimerImpl(
            id = id,
            initialDuration = duration,
            scope = scope
        )
}
