/*
 * Contract for a ringer that publishes its state as a flow and has suspending play and stop calls.
 */
package org.nortador.desktopapp.timer

import kotlinx.coroutines.flow.StateFlow

public interface TimerRinger {
    public val state: StateFlow<TimerRingerState>

    public suspend fun play()

    public suspend fun stop()
}
