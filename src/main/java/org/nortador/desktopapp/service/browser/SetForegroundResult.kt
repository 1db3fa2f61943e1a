/*
 * Models a set-foreground outcome as a success object or an error with a kind string,
 * distinguished by the SUCCESS and ERROR serial names.
 */
package org.nortador.desktopapp.service.browser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface SetForegroundResult {
    @Serializable
    @SerialName("SUCCESS")
    data object Success : SetForegroundResult

    @Serializable
    @SerialName("ERROR")
    data class Error(val kind: String) : SetForegroundResult {
        companion object {
            /**
             * Known kind values; the kind field itself accepts any string.
             */
            const val ERROR_WINDOW_NOT_FOUND = "WINDOW_NOT_FOUND"
            const val ERROR_WINDOW_MATCH_MULTIPLE = "WINDOW_MATCH_MULTIPLE"
            const val ERROR_WINDOW_FOCUS_FAILED = "WINDOW_FOCUS_FAILED"
        }
    }
}
