/*
 * Wraps a (String, Duration) -> Timer factory in a value class that is itself that function type.
 */
package org.nortador.desktopapp.timer

import kotlin.time.Duration

@JvmInline
value class CreateTimer(private val function: (String, Duration) -> Timer) : (String, Duration) -> Timer {
    override fun invoke(p1: String, p2: Duration): Timer = function(p1, p2)
}
