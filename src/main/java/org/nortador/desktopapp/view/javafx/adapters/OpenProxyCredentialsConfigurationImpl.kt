/*
 * Opens a proxy credentials dialog. Cancelling just hides it, while confirming hides it, stores
 * the entered user and password and then asks the token provider to refresh.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.CoroutineScope
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.storage.ProxyCredentialsDataDao
import org.nortador.sharedui.proxy.ProxyConfigurationDialog
import org.nortador.sharedui.viewmodels.usecases.OpenProxyCredentialsConfiguration

class OpenProxyCredentialsConfigurationImpl(
    private val scope: CoroutineScope,
    private val proxyCredentialsDataDao: ProxyCredentialsDataDao,
    private val tokenProvider: RefreshTokenProvider,
) : OpenProxyCredentialsConfiguration {
    /**
     * The dialog supplies only user and password. The proxy address is read from the first element
     * of the DAO's current requestCredentials value, and the token refresh runs after the
     * credentials are updated.
     */
    override fun invoke() {
        ProxyConfigurationDialog(
            scope = scope,
            cancellationListener = { it.hideDialog() },
            confirmedListener = { context, user, password ->
                context.hideDialog()
                proxyCredentialsDataDao.updateCredentials(
                    proxyAddress = proxyCredentialsDataDao.requestCredentials.value.first(),
                    proxyUser = user,
                    proxyPassword = password
                )
                tokenProvider.refresh(false)
            }
        ).showDialog()
    }
}
