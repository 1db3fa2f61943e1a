package org.nortador.desktopapp.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

class ObserveLoginStateUseCaseImpl(
    tokenDataDao: TokenDataDao,
    coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : ObserveLoginStateUseCase {

    /**
     * Seeded from the stored token's current value, so value is correct before the first
     * collection runs; Eagerly keeps it updated without subscribers.
     */
    override val accessToken: StateFlow<String> = tokenDataDao
        .tokenData
        .map { it.accessToken }
        .stateIn(coroutineScope, SharingStarted.Eagerly, tokenDataDao.tokenData.value.accessToken)

    val loginState: StateFlow<LoginState> = accessToken
        .map { it.toLoginState() }
        .stateIn(coroutineScope, SharingStarted.Eagerly, accessToken.value.toLoginState())
}
