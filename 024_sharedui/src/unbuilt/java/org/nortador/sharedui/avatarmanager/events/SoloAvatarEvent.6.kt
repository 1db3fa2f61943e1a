package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.AvatarTimeProvider
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.avatarmanager.statedata.WifiConnectionErrorStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.toUserMessage
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

/**
 * Events that change solo-avatar state; each one maps a SoloAvatarStateData to the next one.
 */
sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * Toolbar show/hide event. The callbacks are not called here; they are attached to the options
     * of the error notifications built when the toolbar is shown.
     */
    class ToolbarVisibilityChanged(
        val isVisible: Boolean,
        var loginFunction: () -> Unit,
        var openGetBrowserExtensionFunction: () -> Unit,
        var openAccessibilitySettingsFunction: () -> Unit,
        var resetMicrophonePermissionsFunction: () -> Unit,
        var openHelpFunction: () -> Unit,
        val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
        val observeLoginStateUseCase: ObserveLoginStateUseCase,
        val openProxyCredentialsConfigurationFunction: () -> Unit
    ) : SoloAvatarEvent {
        override val requestId: String = ""
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Repeating the current visibility returns the same state, so error items are not
            // rebuilt and their timestamps are not reset.
            if (isVisible == currentState.isToolbarVisible) return currentState
            var nextState = currentState.copy(isToolbarVisible = isVisible)

            // A hidden toolbar takes pending error notifications and recommendations down with it
            if (!nextState.isToolbarVisible) {
                when (nextState.baseAvatarStateData.avatarState) {
                    is BaseAvatarState.AvatarErrorNotification -> {
                        // The cast assumes ClearToHidden keeps the SoloAvatarStateData subtype;
                        // any other result throws ClassCastException.
                        nextState = BaseAvatarEvent.ClearToHidden.nextState(nextState) as SoloAvatarStateData
                    }
                    is BaseAvatarState.AvatarRecommendation -> {
                        nextState = BaseAvatarEvent.ClearToHidden.nextState(nextState) as SoloAvatarStateData
                    }
                    else -> {
                        //nothing to do
                    }
                }
                // Hiding never builds new error items, whatever the state.
                return nextState
            }

            // Any avatar state other than Hidden, Idle or ErrorNotification is left as it is when
            // the toolbar appears.
            nextState = when (nextState.baseAvatarStateData.avatarState) {
                BaseAvatarState.AvatarHidden,
                BaseAvatarState.AvatarIdle -> {
                    val errors = createErrorNotificationItems(
                        nextState,
                        loginFunction,
                        openGetBrowserExtensionFunction,
                        openAccessibilitySettingsFunction,
                        resetMicrophonePermissionsFunction,
                        openHelpFunction,
                        batteryLevelUseCase,
                        observeLoginStateUseCase, openProxyCredentialsConfigurationFunction
                    )
                    if (errors.isNotEmpty()) {
                        // Entering the notification state resets the state-level errorTimestamp to
                        // -1L and clears requestId, whatever they held before.
                        nextState.copyFor(nextState.baseAvatarStateData.copy(avatarState = BaseAvatarState.AvatarErrorNotification,
                        errorList = errors,
                        errorTimestamp = -1L,
                        requestId = "")) as SoloAvatarStateData
                    } else {
                        nextState
                    }
                }
                BaseAvatarState.AvatarErrorNotification -> {
                    // Fresh items come first, so distinctBy keeps the new copy of any id already
                    // shown, with its new message and timestamps. Items already in the list whose
                    // condition has since cleared are kept.
                    val events = createErrorNotificationItems(
                        nextState,
                        loginFunction,
                        openGetBrowserExtensionFunction,
                        openAccessibilitySettingsFunction,
                        resetMicrophonePermissionsFunction,
                        openHelpFunction,
                        batteryLevelUseCase,
                        observeLoginStateUseCase,
                        openProxyCredentialsConfigurationFunction
                    ) + nextState.baseAvatarStateData.errorList

                    nextState.copyFor(nextState.baseAvatarStateData.copy(avatarState = BaseAvatarState.AvatarErrorNotification,
                        errorList = events.distinctBy { it.errorRequestId })) as SoloAvatarStateData
                }
                else -> {
                    nextState
                }
            }
            return nextState
        }

        private fun createErrorNotificationItems(
            state: SoloAvatarStateData,
            loginFunction: () -> Unit,
            installBrowserExtension: () -> Unit,
            openAccessibilitySettingsFunction: () -> Unit,
            resetMicrophonePermissionsFunction: () -> Unit,
            openHelpFunction: () -> Unit,
            batteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
            observeLoginStateUseCase: ObserveLoginStateUseCase,
            openProxyCredentialsConfigurationFunction: () -> Unit
        ): List<ErrorNotificationItem> {
            // One clock read for the whole batch, so every item is offset from the same base.
            val currentTime = AvatarTimeProvider.currentTimeInMs
            // The argument order sets the order of the resulting list, and so the order in which
            // notifications are listed.
            return listOfNotNull(
                wifiNotConnectedOrNull(state, currentTime, openProxyCredentialsConfigurationFunction),
                isDongleConnected(state, currentTime),
                userNotLoggedInOrNull(state, currentTime, loginFunction),
                browserExtensionNotDetectedOrNull(state, currentTime, installBrowserExtension),
                accessibilityPermissionsAreGranted(state, currentTime, openAccessibilitySettingsFunction),
                userSubscriptionValid(state, currentTime, observeLoginStateUseCase),
                microphoneIsNotDetectedOrNull(state, currentTime, openHelpFunction),
                microphonePermissionsAreGrantedOrNull(state, currentTime, resetMicrophonePermissionsFunction),
                usbAccessNotAvailable(state, currentTime),
                webServerStatus(state, currentTime),
                batteryLowLevel(state, currentTime, batteryLevelUseCase)
            )
        }


        private fun usbAccessNotAvailable(
            state: SoloAvatarStateData,
            currentTime: Long
        ) = if (!state.isUsbAccessAvailable) ErrorNotificationItem(
            message = Strings.USB_ACCESS_NOT_AVAILABLE_MESSAGE,
            errorRequestId = USB_ACCESS_AVAILABILITY_REQUEST_ID,
            errorTimestamp = currentTime + USB_ACCESS_AVAILABILITY_REQUEST_ID.hashCode(),
            autoDismissTimestamp = -1L
        ) else null

        private fun batteryLowLevel(
            state: SoloAvatarStateData,
            currentTime: Long,
            batteryLevelUseCase: ObserveRcuBatteryLevelUseCase
        ) = if (!state.isBatteryLevelEnough) ErrorNotificationItem(
            message = Strings.BATTERY_LOW_LEVEL_MESSAGE.format(batteryLevelUseCase.batteryLevel.value ?: 0),
            errorRequestId = BATTERY_LOW_LEVEL_REQUEST_ID,
            errorTimestamp = currentTime + BATTERY_LOW_LEVEL_REQUEST_ID.hashCode(),
            autoDismissTimestamp = currentTime + 8000L
        ) else null

        private fun webServerStatus(
            state: SoloAvatarStateData,
            currentTime: Long
        ) = if (state.webServerStatus != WebServerStatus.Started) ErrorNotificationItem(
            message = state.webServerStatus.toUserMessage(),
            errorRequestId = WEB_SERVER_STARTED_REQUEST_ID,
            errorTimestamp = currentTime + WEB_SERVER_STARTED_REQUEST_ID.hashCode(),
            autoDismissTimestamp = -1L
        ) else null

        private fun browserExtensionNotDetectedOrNull(
            state: SoloAvatarStateData,
            currentTime: Long,
            installBrowserExtension: () -> Unit
        ) = if (!state.isBrowserExtensionDetected) {
            ErrorNotificationItem(
                message = Strings.BROWSER_EXTENSION_NOT_DETECTED_ERROR_MESSAGE,
                errorRequestId = BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID,
                errorTimestamp = currentTime + BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID.hashCode(),
                autoDismissTimestamp = currentTime + 8000L + 20L,
                options = listOf(ErrorNotificationOption(Strings.INSTALL, installBrowserExtension))
            )
        } else null

        private fun userNotLoggedInOrNull(
            state: SoloAvatarStateData,
            currentTime: Long,
            loginFunction: () -> Unit
        ) = if (!state.isUserLoggedIn && state.webServerStatus == WebServerStatus.Started) {
            ErrorNotificationItem(
                message = Strings.USER_NOT_LOGGED_IN_ERROR_MESSAGE,
                errorRequestId = USER_NOT_LOGGED_REQUEST_ID,
                errorTimestamp = currentTime + USER_NOT_LOGGED_REQUEST_ID.hashCode(),
                autoDismissTimestamp = currentTime + 8000L + 8030L,
                options = listOf(ErrorNotificationOption(Strings.LOG_IN, loginFunction))
            )
        } else null

        private fun wifiNotConnectedOrNull(
            state: SoloAvatarStateData,
            currentTime: Long,
            openProxyCredentialsConfigurationFunction: () -> Unit
        ): ErrorNotificationItem? = if (state.isWifiConnectionErrorStatus != WifiConnectionErrorStatus.NoError) {
            ErrorNotificationItem(
                message = if (state.isWifiConnectionErrorStatus == WifiConnectionErrorStatus.Disconnected)
                    Strings.WIFI_DISCONNECTION_ERROR
                else Strings.WIFI_DISCONNECTION_PROXY_ERROR,
                errorRequestId = WIFI_CONNECTION_ERROR_REQUEST_ID,
                errorTimestamp = currentTime + WIFI_CONNECTION_ERROR_REQUEST_ID.hashCode(),
                autoDismissTimestamp = currentTime + 8000L + 0L,
                options = when(state.isWifiConnectionErrorStatus) {
                    // Only RequireProxyCredentials offers an action; the other statuses show no
                    // options.
                    WifiConnectionErrorStatus.RequireProxyCredentials -> {
                        listOf(
                            ErrorNotificationOption(
                                Strings.CONFIGURE_PROXY_CREDENTIALS_CTA,
                                openProxyCredentialsConfigurationFunction
                            )
                        )
                    }
                    else -> emptyList()
                }
            )
        } else null

        private fun isDongleConnected(
            state: SoloAvatarStateData,
            currentTime: Long
        ) = if (!state.isDongleConnected) {
            ErrorNotificationItem(
                message = Strings.DONGLE_NOT_CONNECTED,
                errorRequestId = DONGLE_ERROR_REQUEST_ID,
                errorTimestamp = currentTime + DONGLE_ERROR_REQUEST_ID.hashCode(),
                autoDismissTimestamp = currentTime + 8000L + 10L
            )
        } else null

        private fun accessibilityPermissionsAreGranted(
            state: SoloAvatarStateData,
            currentTime: Long,
            openAccessibilitySettingsFunction: () -> Unit
        ) = if (!state.accessibilityPermissionsAreGranted) {
            ErrorNotificationItem(
                message = Strings.ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE,
                errorRequestId = ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID,
                errorTimestamp = currentTime + ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID.hashCode(),
                autoDismissTimestamp = currentTime + 8000L + 30L,
                options = listOf(ErrorNotificationOption(Strings.ENABLE, openAccessibilitySettingsFunction))
            )
        } else null

        /**
         * These ids are the keys that distinctBy merges on, and their hashCodes set the
         * errorTimestamp offsets, so changing a string changes both.
         */
        companion object {
            private const val WIFI_CONNECTION_ERROR_REQUEST_ID = "WIFI_CONNECTION_ERROR_REQUEST_ID"
            private const val DONGLE_ERROR_REQUEST_ID = "DONGLE_ERROR_REQUEST_ID"
            private const val USER_NOT_LOGGED_REQUEST_ID = "USER_NOT_LOGGED_REQUEST_ID"
            private const val BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID = "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID"
            private const val ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID"
            private const val WEB_SERVER_STARTED_REQUEST_ID = "WEB_SERVER_STARTED_REQUEST_ID"
            private const val BATTERY_LOW_LEVEL_REQUEST_ID = "BATTERY_LOW_LEVEL_REQUEST_ID"
            private const val USB_ACCESS_AVAILABILITY_REQUEST_ID = "USB_ACCESS_AVAILABILITY_REQUEST_ID"
        }
    }
}
