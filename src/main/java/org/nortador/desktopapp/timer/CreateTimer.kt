/*
 * Gives a timer-building function its own type, delegating every call to it.
 */
package org.nortador.desktopapp.timer

import kotlin.time.Duration

@JvmInline
internal value class CreateTimer(
    private val function: (String, Duration) -> Timer
) : (String, Duration) -> Timer by function
