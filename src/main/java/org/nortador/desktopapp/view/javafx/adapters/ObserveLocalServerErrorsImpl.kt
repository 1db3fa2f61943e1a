/*
 * Turns local-server error codes into a stream of LocalServerError values. onError parses each
 * code by enum name and emits only WRONG_REGION. Unknown codes and all other errors are dropped.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.nortador.sharedui.viewmodels.usecases.LocalServerError
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors

class ObserveLocalServerErrorsImpl : ObserveLocalServerErrors {

    /**
     * With no replay or buffer, emit suspends until every current subscriber takes the value, and
     * late subscribers miss it.
     */
    private val _errors = MutableSharedFlow<LocalServerError>()
    override val errors: SharedFlow<LocalServerError>
        get() = _errors

    override suspend fun onError(errorCode: String) {
        valueOfErrorSafe(errorCode)
            ?.takeIf { it == LocalServerError.WRONG_REGION }
            ?.let { _errors.emit(it) }
    }

    private fun valueOfErrorSafe(errorCode: String) =
        try {
            // Name matching is exact, so "wrong_region" fails and yields null.
            LocalServerError.valueOf(errorCode)
        } catch (e: Exception) {
            null
        }
}
