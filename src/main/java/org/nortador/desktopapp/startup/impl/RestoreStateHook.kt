package org.nortador.desktopapp.startup.impl

import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.startup.Hook

/**
 * Refreshes the stored tokens at start and then every [scheduleInMs].
 */
class RestoreStateHook(
    private val refreshTokenProvider: RefreshTokenProvider,
    scheduleInMs: Long,
) : Hook(scheduleInMs) {
    override suspend fun internalExecute() {
        refreshTokenProvider.refresh(true)
    }
}
