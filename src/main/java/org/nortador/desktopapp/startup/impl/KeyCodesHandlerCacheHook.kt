/*
 * Refreshes the key-codes handler cache on a one-minute schedule through the Hook base.
 */
package org.nortador.desktopapp.startup.impl

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.startup.Hook

internal class KeyCodesHandlerCacheHook(
    private val keyCodesHandlerCache: KeyCodesHandlerCache
) : Hook(
    scheduleInMs = 1.minutes.inWholeMilliseconds
) {

    /**
     * Runs once: it logs, waits one second and calls interruptDelay, without waiting on any flow
     * as the other hooks do.
     */
    override suspend fun internalInitialize() {
        logger.info { "Internal initialize for key codes handler" }
        delay(1.seconds)
        interruptDelay()
    }

    override suspend fun internalExecute() {
        keyCodesHandlerCache.refresh()
    }
}
