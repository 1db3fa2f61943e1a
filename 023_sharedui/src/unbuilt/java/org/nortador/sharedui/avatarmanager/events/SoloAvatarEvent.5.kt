/*
 * Turns solo-mode avatar events into the next SoloAvatarStateData. The microphone event stores the
 * new connectivity flag and passes the error decision, with a get-help option, to manageSoloError.
 * The toolbar event does nothing when the visibility is unchanged. Hiding the toolbar collapses an
 * error notification or recommendation to hidden. Showing it builds error items from the state's
 * flags and either enters or refreshes the error notification state. The two item builders shown
 * here derive each item's numeric id from the current time plus the hash of its request id string.
 */
package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.AvatarTimeProvider
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * dismissAfter defaults to 10000 and is passed unchanged to manageSoloError, together with the
     * message and request id.
     */
    data class MicrophoneConnectivityStatusChanged(
        val message: String,
        val microphoneIsConnected: Boolean,
        val dismissAfter: Long = 10000,
        val getHelpFunction: () -> Unit,
    ) : SoloAvatarEvent {

        override val requestId: String = MICROPHONE_NOT_CONNECTED_REQUEST_ID

        /**
         * The connectivity flag is copied into the state before manageSoloError runs, so the flag
         * is stored whether or not an error is raised.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {

            val baseStateData = currentState.copy(
                microphoneIsConnected = microphoneIsConnected
            )

            // The second argument is true exactly when the microphone is disconnected.
            return manageSoloError(
                baseStateData,
                !microphoneIsConnected,
                message,
                requestId,
                dismissAfter,
                listOf(
                    ErrorNotificationOption(
                        Strings.GET_HELP,
                        getHelpFunction
                    )
                )
            )
        }

        companion object {
            /**
             * A fixed request id, so repeated microphone events all refer to the same error entry.
             */
            const val MICROPHONE_NOT_CONNECTED_REQUEST_ID = "MICROPHONE_NOT_CONNECTED_REQUEST_ID"
        }

    }

    /**
     * The callbacks and use cases are held only so that createErrorNotificationItems can attach
     * them to the items it builds.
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
    ) : SoloAvatarEvent {
        /**
         * An empty request id, unlike the microphone event's fixed constant.
         */
        override val requestId = ""

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Returns the same instance when the visibility is unchanged, so no error items are
            // rebuilt or duplicated.
            if (isVisible == currentState.isToolbarVisible) {
                return currentState
            }
            val newState = currentState.copy(
                isToolbarVisible = isVisible
            )
            // When hiding, only an error notification or a recommendation is cleared through
            // ClearToHidden, and the result is cast back to SoloAvatarStateData; any other avatar
            // state keeps running with just the flag changed.
            if (!newState.isToolbarVisible) {
                return when (newState.baseAvatarStateData.avatarState) {
                    is BaseAvatarState.AvatarErrorNotification,
                    BaseAvatarState.AvatarRecommendation,
                        -> BaseAvatarEvent.ClearToHidden.nextState(newState) as SoloAvatarStateData
                    else -> newState
                }
            }
            // The toolbar is being shown; states other than hidden, idle and error notification
            // are returned unchanged.
            return when (newState.baseAvatarStateData.avatarState) {
                BaseAvatarState.AvatarHidden,
                BaseAvatarState.AvatarIdle,
                -> {
                    val errorNotificationItems =
                        createErrorNotificationItems(
                            newState,
                            loginFunction,
                            openGetBrowserExtensionFunction,
                            openAccessibilitySettingsFunction,
                            resetMicrophonePermissionsFunction,
                            openHelpFunction,
                            batteryLevelUseCase,
                            observeLoginStateUseCase
                        )
                    // With no failing checks the avatar stays hidden or idle.
                    if (errorNotificationItems.isEmpty()) {
                        newState
                    } else {
                        // Entering the error state resets activeErrorRequestId to -1L and
                        // activeOptionsRequestId to empty, so no earlier error or options stay
                        // selected.
                        newState.copyFor(
                            baseAvatarStateData = newState.baseAvatarStateData.copy(
                                avatarState = BaseAvatarState.AvatarErrorNotification,
                                errorList = errorNotificationItems,
                                activeErrorRequestId = -1L,
                                activeOptionsRequestId = ""
                            )
                        )
                    }
                }

                BaseAvatarState.AvatarErrorNotification -> {
                    // New items come first, and distinctBy keeps the first item for each
                    // errorRequestId. A fresh entry, such as "BATTERY_LOW_LEVEL_REQUEST_ID" with
                    // an updated battery level, therefore replaces the old one, while existing
                    // errors the checks did not produce are kept. The active ids are not reset
                    // here.
                    val newErrorList = (
                            createErrorNotificationItems(
                                newState,
                                loginFunction,
                                openGetBrowserExtensionFunction,
                                openAccessibilitySettingsFunction,
                                resetMicrophonePermissionsFunction,
                                openHelpFunction,
                                batteryLevelUseCase,
                                observeLoginStateUseCase
                            ) + newState.baseAvatarStateData.errorList
                            ).distinctBy { it.errorRequestId }

                    newState.copyFor(
                        baseAvatarStateData = newState.baseAvatarStateData.copy(
                            avatarState = BaseAvatarState.AvatarErrorNotification,
                            errorList = newErrorList,
                        )
                    )
                }

                else -> newState
            } as SoloAvatarStateData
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
        ): List<ErrorNotificationItem> {
            // The time is read once, so every item built in this pass shares the same base time.
            val current = AvatarTimeProvider.getCurrentTimeInMs()
            // listOfNotNull drops the checks that return null; the items that remain keep this
            // fixed order.
            return listOfNotNull(
                wifiNotConnectedOrNull(state, current),
                isDongleConnected(state, current),
                userNotLoggedInOrNull(state, current, loginFunction),
                browserExtensionNotDetectedOrNull(
                    state,
                    current,
                    installBrowserExtension
                ),
                accessibilityPermissionsAreGranted(
                    state,
                    current,
                    openAccessibilitySettingsFunction
                ),
                userSubscriptionValid(state, current, observeLoginStateUseCase),
                microphoneIsNotDetectedOrNull(state, current, openHelpFunction),
                microphonePermissionsAreGrantedOrNull(
                    state,
                    current,
                    resetMicrophonePermissionsFunction
                ),
                usbAccessNotAvailable(state, current),
                webServerStatus(state, current),
                batteryLowLevel(state, current, batteryLevelUseCase)
            )
        }

        /**
         * Returns an item only when USB access is unavailable. The fourth argument is -1L here,
         * where the battery item passes current + 8000.
         */
        private fun usbAccessNotAvailable(
            state: SoloAvatarStateData,
            current: Long,
        ): ErrorNotificationItem? {
            return if (!state.isUsbAccessAvailable) {
                // The hashCode is an Int widened to Long and may be negative. For example, a
                // current time of 1000 with a hash of -50 gives an id of 950.
                ErrorNotificationItem(
                    Strings.USB_ACCESS_NOT_AVAILABLE_MESSAGE,
                    "USB_ACCESS_AVAILABILITY_REQUEST_ID",
                    current + ("USB_ACCESS_AVAILABILITY_REQUEST_ID".hashCode()),
                    -1L
                )
            } else {
                null
            }
        }

        private fun batteryLowLevel(
            state: SoloAvatarStateData,
            current: Long,
            batteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
        ): ErrorNotificationItem? {
            // Returns an item only when isBatteryLevelEnough is false. The message is formatted
            // with the use case's batteryLevel at the moment of the call, using the default
            // locale.
            return if (!state.isBatteryLevelEnough) {
                // With a current time of 1000, the fourth argument becomes 9000.
                ErrorNotificationItem(
                    String.format(
                        Strings.BATTERY_LOW_LEVEL_MESSAGE,
                        batteryLevelUseCase.batteryLevel
                    ),
                    "BATTERY_LOW_LEVEL_REQUEST_ID",
                    current + ("BATTERY_LOW_LEVEL_REQUEST_ID".hashCode()),
                    current + 8000
                )
            } else {
                null
            }
        }

    }

}
