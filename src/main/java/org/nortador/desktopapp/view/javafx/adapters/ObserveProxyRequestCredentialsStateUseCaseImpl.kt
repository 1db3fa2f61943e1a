/*
 * Hands the DAO's stored proxy request credentials flow straight through.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.StateFlow
import org.nortador.desktopapp.storage.ProxyCredentialsDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveProxyRequestCredentialsStateUseCase

class ObserveProxyRequestCredentialsStateUseCaseImpl(
    private val proxyCredentialsDataDao: ProxyCredentialsDataDao
) : ObserveProxyRequestCredentialsStateUseCase {
    /**
     * The getter reads the DAO property on each access, with no caching.
     */
    override val requestCredentials: StateFlow<List<String>>
        get() = proxyCredentialsDataDao.requestCredentials
}
