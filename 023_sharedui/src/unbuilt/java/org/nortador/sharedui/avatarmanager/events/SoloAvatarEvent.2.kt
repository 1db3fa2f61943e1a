package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings

/**
 * Represents events that can occur within an avatar manager for the solo experience.
 *
 * This sealed interface extends [BaseAvatarEvent] and defines additional functionality
 * specific to the solo experience of interacting with avatars.
 */
sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * Event indicating a change in the internet connectivity status.
     *
     * @property message The message to display for the connection status.
     * @property isConnected Indicates whether the internet connection is established.
     * @property dismissAfter The duration after which the message should be dismissed.
     * Default is 10 seconds (10000L).
     */
    data class WifiConnectionStatusChanged(
        val message: String,
        val isConnected: Boolean,
        val dismissAfter: Long = 10000L
    ) : SoloAvatarEvent {
        /**
         * Every instance carries the same id, so a connected and a disconnected event pass the
         * same requestId to manageSoloError.
         */
        override val requestId: String = WIFI_CONNECTION_ERROR_REQUEST_ID

        /**
         * The connectivity flag is written into the copied state before manageSoloError runs. The
         * state therefore tracks isConnected whether or not an error is raised.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState.copy(isConnected = isConnected),
                isError = !isConnected,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter,
            )

        companion object {
            const val WIFI_CONNECTION_ERROR_REQUEST_ID = "WIFI_CONNECTION_ERROR_REQUEST_ID"
        }
    }

    /**
     * Event indicating a change in the user's login status.
     *
     * @property message The message to associate with the status change.
     * @property isUserLoggedIn Indicates whether the user is logged in.
     * @property webServerStatus The status of the web server.
     * @property dismissAfter The duration (in milliseconds) before dismissing the notification.
     *                        Default is 10000 milliseconds.
     * @property loginFunction Invoked by the log in option of the error notification.
     */
    data class UserLoginStatusChanged(
        val message: String,
        val isUserLoggedIn: Boolean,
        val webServerStatus: WebServerStatus,
        val dismissAfter: Long = 10000L,
        val loginFunction: () -> Unit
    ) : SoloAvatarEvent {

        /**
         * The id comes from the companion constant, so every login status event uses one requestId
         * regardless of message or status.
         */
        override val requestId: String = UserLoginStatusChanged.USER_NOT_LOGGED_IN_REQUEST_ID

        /**
         * A logged-out user counts as an error only while the web server is Started. For any other
         * status, isUserLoggedIn is still copied into the state, but isError is false.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState.copy(isUserLoggedIn = isUserLoggedIn),
                isError = !isUserLoggedIn && webServerStatus == WebServerStatus.Started,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        text = Strings.LOG_IN,
                        action = loginFunction
                    )
                )
            )

        companion object {
            // The string value differs from the constant's name. Anything matching on the text
            // must use the value, not the name.
            const val USER_NOT_LOGGED_IN_REQUEST_ID = "USER_NOT_LOGGED_REQUEST_ID"
        }
    }

    /**
     * Represents an event indicating whether the browser extension is connected or not.
     *
     * @property message The message associated with the event.
     * @property isBrowserExtensionDetected Indicates if the browser extension is detected.
     * @property dismissAfter The duration in milliseconds after which the message will be dismissed.
     * Default is 10000 milliseconds.
     * @property getBrowserExtensionPageFunction Invoked by the install option of the error notification.
     */
    data class BrowserExtensionConnectionChanged(
        val message: String,
        val isBrowserExtensionDetected: Boolean,
        val dismissAfter: Long = 10000L,
        val getBrowserExtensionPageFunction: () -> Unit
    ) : SoloAvatarEvent {
        /**
         * Every instance shares this id, so detected and not detected events reach manageSoloError
         * under one requestId.
         */
        override val requestId: String =
            BrowserExtensionConnectionChanged.BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID

        /**
         * The Install option is built on every call, even when the extension is detected and
         * isError is false.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState.copy(isBrowserExtensionDetected = isBrowserExtensionDetected),
                isError = !isBrowserExtensionDetected,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        text = Strings.INSTALL,
                        action = getBrowserExtensionPageFunction
                    )
                )
            )

        companion object {
            const val BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID =
                "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID"
        }
    }
}
