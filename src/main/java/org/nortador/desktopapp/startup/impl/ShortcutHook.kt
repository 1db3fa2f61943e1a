package org.nortador.desktopapp.startup.impl

import kotlin.time.Duration.Companion.hours
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * Fetches the user's shortcuts from the cloud every hour while the user is logged in with a usable token.
 */
class ShortcutHook(
    private val shortcutService: ShortcutService,
    private val instantHelper: InstantHelper,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
) : Hook(1.hours.inWholeMilliseconds) {
    override suspend fun internalExecute() {
        val accessToken = observeLoginStateUseCase.accessToken.value ?: return
        if (instantHelper.tokenIsUsable(JWTToken(accessToken).expiration.toLong())) shortcutService.onRefresh()
    }
}
