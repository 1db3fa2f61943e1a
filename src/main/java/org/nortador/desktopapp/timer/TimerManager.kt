/*
 * Contract for at most one current timer, exposed as a nullable state flow, with suspending create
 * and cancel calls.
 */
package org.nortador.desktopapp.timer

import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow

public interface TimerManager {
    public val timer: StateFlow<Timer?>

    public suspend fun create(
        id: String,
        duration: Duration,
    )

    public suspend fun cancel()
}
