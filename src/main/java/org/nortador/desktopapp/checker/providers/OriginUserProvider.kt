/*
 * Builds a diagnostics UserData by reading the current values held by the connection-state and
 * login-state use cases once on each provide call.
 */
package org.nortador.desktopapp.checker.providers

import org.nortador.diagnostics.checkers.UserData
import org.nortador.diagnostics.checkers.UserProvider
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.getEmail
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

/**
 * Connectivity comes from the connection-state use case alone, while login status, license
 * validity, access token and email all come from the login-state use case.
 */
class OriginUserProvider(
    private val observeConnectionStateUseCase: ObserveConnectionStateUseCase,
    private val observeLoginState: ObserveLoginStateUseCase
) : UserProvider {
    /**
     * Takes a one-time snapshot of the current state values. Connection or login changes after
     * this call are not reflected in the returned UserData.
     */
    override fun provide(): UserData {
        // Arguments are evaluated in the order listed, and each reads the state's value at that
        // moment.
        return UserData(
            isInternetConnected = observeConnectionStateUseCase.isConnected.value,
            isLoggedIn = observeLoginState.loginState.value.isLoggedIn(),
            isLicenseValid = observeLoginState.getHasValidLicense(),
            token = observeLoginState.accessToken.value,
            email = observeLoginState.loginState.value.getEmail()
        )
    }
}
