@file:JvmName("ObserveLoginStateUseCaseKt")

package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

fun LoginState.isLoggedIn(): Boolean = this is LoggedIn
/**
 * Any state other than LoggedIn yields false here and an empty email below.
 */
fun LoginState.getHasValidLicense(): Boolean = (this as? LoggedIn)?.hasValidLicense ?: false
fun LoginState.getEmail(): String = (this as? LoggedIn)?.email ?: ""

fun ObserveLoginStateUseCase.isLoggedIn() = loginState.value.isLoggedIn()
fun ObserveLoginStateUseCase.getHasValidLicense() = loginState.value.getHasValidLicense()
/**
 * Starts a refresh first, then suspends until accessToken has a non-null value.
 */
suspend fun ObserveLoginStateUseCase.awaitAccessToken(): String {
    triggerRefreshIfNeeded()
    return accessToken.filterNotNull().first()
}
