package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveLoginStateUseCase {
    val loginState: StateFlow<LoginState>
    /**
     * Null until a token exists; awaitAccessToken waits past the nulls.
     */
    val accessToken: StateFlow<String?>

    /** Refreshes the access token when it is missing or expired. */
    suspend fun triggerRefreshIfNeeded()
}
