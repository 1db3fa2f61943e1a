package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.avatarmanager.statedata.WifiConnectionErrorStatus
import org.nortador.sharedui.res.Strings

/**
 * Solo avatar events and how each turns into a new solo state.
 */
sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * Wi-Fi connection status changed event.
     *
     * @property message The message to display when the Wi-Fi connection status changes.
     * @property isConnected The current Wi-Fi connection status.
     * @property dismissAfter The duration after which the notification should be dismissed.
     * @property openProxyCredentialsConfigurationFunction The function to open the proxy credentials configuration.
     */
    data class WifiConnectionStatusChanged(
        val message: String,
        val isConnected: WifiConnectionErrorStatus,
        val dismissAfter: Long = 10000L,
        val openProxyCredentialsConfigurationFunction: () -> Unit
    ) : SoloAvatarEvent {
        /**
         * Every instance shares this one fixed id, whatever its message or status.
         */
        override val requestId: String = WIFI_CONNECTION_ERROR_REQUEST_ID
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val state = currentState.copy(isWifiConnectionErrorStatus = isConnected)
            // Options are chosen from the updated state, so they always match isConnected.
            val options = when (state.isWifiConnectionErrorStatus) {
                WifiConnectionErrorStatus.RequireProxyCredentials -> {
                    listOf(
                        ErrorNotificationOption(
                            text = Strings.CONFIGURE_PROXY_CREDENTIALS_CTA,
                            clickFunction = openProxyCredentialsConfigurationFunction
                        )
                    )
                }
                else -> emptyList()
            }

            // Every status other than NoError counts as an error, RequireProxyCredentials
            // included. That one status also gets the configure-proxy option.
            return manageSoloError(
                currentState = state,
                isError = isConnected != WifiConnectionErrorStatus.NoError,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter,
                errorNotificationOptions = options
            )
        }

        companion object {
            const val WIFI_CONNECTION_ERROR_REQUEST_ID = "WIFI_CONNECTION_ERROR_REQUEST_ID"
        }
    }

    /**
     * User login status changed event.
     *
     * @property message The message to display when the user login status changes.
     * @property isUserLoggedIn The current user login status.
     * @property webServerStatus The current status of the web server.
     * @property dismissAfter The duration after which the notification should be dismissed.
     * @property loginFunction The function to handle user login.
     */
    data class UserLoginStatusChanged(
        val message: String,
        val isUserLoggedIn: Boolean,
        val webServerStatus: WebServerStatus,
        val dismissAfter: Long = 10000L,
        val loginFunction: () -> Unit
    ) : SoloAvatarEvent {
        override val requestId: String = USER_NOT_LOGGED_IN_REQUEST_ID
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The login flag is stored whatever the web server status, even when no error is
            // raised.
            val state = currentState.copy(isUserLoggedIn = isUserLoggedIn)

            // An error is raised only when the user is logged out and the web server is Started.
            // Otherwise isError is false, so a logged-out user with a stopped server gets no login
            // error. The login option is passed either way.
            return manageSoloError(
                currentState = state,
                isError = !isUserLoggedIn
                        && webServerStatus == WebServerStatus.Started,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter,
                errorNotificationOptions = listOf(ErrorNotificationOption(Strings.LOG_IN, loginFunction))
            )
        }

        companion object {
            const val USER_NOT_LOGGED_IN_REQUEST_ID = "USER_NOT_LOGGED_REQUEST_ID"
        }
    }
}
