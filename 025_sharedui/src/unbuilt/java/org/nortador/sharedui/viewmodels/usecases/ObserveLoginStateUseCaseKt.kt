/*
 * Adds read-only login checks that read the current value of loginState, plus a suspending wait
 * for an access token.
 */
@file:JvmName("ObserveLoginStateUseCaseKt")

package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

val LoginState.isLoggedIn: Boolean
    get() = this is LoggedIn

val LoginState.hasValidLicense: Boolean
    get() = (this as? LoggedIn)?.hasValidLicense ?: false

val ObserveLoginStateUseCase.isLoggedIn get() = this.loginState.value.isLoggedIn

val ObserveLoginStateUseCase.hasValidLicense get() = this.loginState.value.hasValidLicense

/**
 * Suspends until accessToken holds a non-null value, then returns it.
 */
suspend fun ObserveLoginStateUseCase.awaitAccessToken(): String = accessToken.filterNotNull().first()
