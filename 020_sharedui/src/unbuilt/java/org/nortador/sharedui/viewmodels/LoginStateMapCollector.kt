/*
 * Turns each login state into a display flag and forwards it to the wrapped collector.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.hasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

internal class LoginStateMapCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<LoginState> {
    override suspend fun emit(value: LoginState) {
        // True when logged out or licensed; false only when logged in without a valid license.
        val isDisplayed = !value.isLoggedIn || value.hasValidLicense
        collector.emit(isDisplayed)
    }
}
