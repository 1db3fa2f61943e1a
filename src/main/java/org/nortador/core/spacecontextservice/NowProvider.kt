/*
 * Supplies the current instant as a swappable function, and Default reads the system clock.
 */
package org.nortador.core.spacecontextservice

import java.time.Instant

internal fun interface NowProvider : () -> Instant {

    object Default : NowProvider {
        override fun invoke(): Instant = Instant.now()
    }
}
