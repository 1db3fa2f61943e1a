/*
 * Turns stored token data into login state: the DAO's token flow is mapped to its access token,
 * and that in turn to LoggedIn or LoggedOut. Each stage is an eagerly started StateFlow in the
 * given scope, so both stay current without subscribers. Refreshing is handed to a lazily resolved
 * refresh token provider.
 */
package org.nortador.desktopapp.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.nortador.desktopapp.coresdk.state.email
import org.nortador.desktopapp.coresdk.state.hasValidLicense
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.viewmodels.usecases.LoggedIn
import org.nortador.sharedui.viewmodels.usecases.LoggedOut
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * The provider is wrapped in Lazy, so it is first resolved only when triggerRefreshIfNeeded runs.
 */
class ObserveLoginStateUseCaseImpl(
    tokenDataDao: TokenDataDao,
    private val refreshTokenProvider: Lazy<RefreshTokenProvider>,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : ObserveLoginStateUseCase {

    /**
     * Seeded from the stored token's current value, so value is correct before the first
     * collection runs; Eagerly keeps it updated without subscribers.
     */
    override val accessToken: StateFlow<String?> = tokenDataDao
        .tokenData
        .map { it.accessToken }
        .stateIn(scope, SharingStarted.Eagerly, tokenDataDao.tokenData.value.accessToken)

    /**
     * This flow is seeded from accessToken's current value, so it reads correctly before the
     * mapping coroutine starts.
     */
    override val loginState: StateFlow<LoginState> = accessToken
        .map { it.toLoginState() }
        .stateIn(scope, SharingStarted.Eagerly, accessToken.value.toLoginState())

    override suspend fun triggerRefreshIfNeeded() = refreshTokenProvider.value.refresh(false)

    /**
     * A null token gives LoggedOut; any non-null token gives LoggedIn, with the license flag and
     * email read from that token.
     */
    private fun String?.toLoginState(): LoginState =
        this?.let { LoggedIn(hasValidLicense = it.hasValidLicense, email = it.email) } ?: LoggedOut
}
