/*
 * Turns solo-mode status changes, toolbar toggles, update notices and button presses into
 * transitions of SoloAvatarStateData. The base nextState and produceState cast the incoming
 * AvatarStateData to the solo type and hand it to nextStateSolo, which each event overrides, and
 * produceStateSolo by default wraps that single result in a flow. Most status events first write
 * their flag into the state and then call manageSoloError, which applies either a base error event
 * or a clear event keyed on the event's requestId. ToolbarVisibilityChanged later rebuilds error
 * items from those stored flags, so flag events must be applied before the toolbar shows for it to
 * reflect them. Several checks also read flags written by other events: login needs the web-server
 * status, microphone permissions need the dongle flag, and the subscription check needs the login
 * flag.
 */
package org.nortador.sharedui.avatarmanager.events

import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.avatarmanager.AvatarTimeProvider
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.avatarmanager.statedata.WifiConnectionErrorStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.toUserMessage
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation
import org.nortador.sharedui.viewmodels.usecases.getEmail

/**
 * Sealed: implementations must be declared in this package and module, so a when over
 * SoloAvatarEvent can list them exhaustively. Each one supplies a requestId and its own
 * nextStateSolo.
 */
sealed interface SoloAvatarEvent: BaseAvatarEvent {
    /**
     * Millisecond offsets. Error items built in ToolbarVisibilityChanged and
     * microphoneIsNotDetectedOrNull set autoDismissTimestamp to current time plus DISMISS_AFTER_MS
     * plus one of these. ToolbarVisibilityChanged writes the same values as literals, such as
     * 8000L + 10L for the dongle item, so a change here must be repeated there.
     */
    companion object {
        const val DISMISS_AFTER_MS = 8000L
        const val WIFI_NOTIFICATION_DISMISS_AFTER_MS = 0L
        const val DONGLE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = 10L
        const val BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = 20L
        const val ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS = 30L
        const val INVALID_SUBSCRIPTION_DISMISS_AFTER_MS = 40L
        /**
         * Evaluates to 8030. The two derived constants below give 16030 and 24030, so all eight
         * offsets (0, 10, 20, 30, 40, 8030, 16030, 24030) are distinct.
         */
        const val LOG_IN_NOTIFICATION_DISMISS_AFTER_MS = DISMISS_AFTER_MS + 30
        const val MIC_NOT_DETECTED_DISMISS_AFTER_MS = DISMISS_AFTER_MS * 2 + 30
        const val MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS = DISMISS_AFTER_MS * 3 + 30
    }

    /**
     * Precondition: currentState must be a SoloAvatarStateData. Any other AvatarStateData makes
     * the cast throw ClassCastException.
     */
    override fun nextState(currentState: AvatarStateData): AvatarStateData {
        return nextStateSolo(currentState as SoloAvatarStateData)
    }

    /**
     * The default leaves the state unchanged. Every concrete event in this file overrides it.
     */
    fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
        return currentState
    }

    /**
     * Same cast precondition as nextState. The Flow<SoloAvatarStateData> can be returned as
     * Flow<AvatarStateData> because Flow is covariant in its element type.
     */
    override fun produceState(currentState: AvatarStateData): Flow<AvatarStateData> {
        return produceStateSolo(currentState as SoloAvatarStateData)
    }

    /**
     * The flow is cold: nextStateSolo runs only when the flow is collected, and again on each
     * collection, always with the state captured here rather than any newer one.
     */
    fun produceStateSolo(currentState: SoloAvatarStateData): Flow<SoloAvatarStateData> {
        return flow { emit(nextStateSolo(currentState)) }
    }

    /**
     * Shared path for notification-style events. With isError it applies
     * CloudErrorResponseReceived carrying the message, dismissAfter and options; otherwise it
     * applies ClearErrorRequestReceived for the same requestId, so one event type can both raise
     * an entry and ask for it to be cleared under one id. Callers pass a state already updated
     * with their flag, so the flag change survives in both branches. The result is cast back,
     * which throws if the base event yields another AvatarStateData type.
     */
    fun manageSoloError(
        currentState: SoloAvatarStateData,
        isError: Boolean,
        message: String,
        requestId: String,
        dismissAfter: Long = 10000L,
        errorNotificationOptions: List<ErrorNotificationOption> = emptyList()
    ): SoloAvatarStateData {
        // The message, dismissAfter and errorNotificationOptions are used only in this branch. The
        // clear branch takes just the requestId.
        return if (isError) {
            BaseAvatarEvent.CloudErrorResponseReceived(
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter,
                errorNotificationOptions = errorNotificationOptions
            )
        } else {
            BaseAvatarEvent.ClearErrorRequestReceived(requestId)
        }.nextState(currentState) as SoloAvatarStateData
    }

    /**
     * Returns null when the microphone is connected. With current = 1000, autoDismissTimestamp = 1000 + 8000
     * + 16030 = 25030, so the delay is added on top of DISMISS_AFTER_MS.
     */
    fun microphoneIsNotDetectedOrNull(state: SoloAvatarStateData, current: Long, openHelpFunction: () -> Unit): ErrorNotificationItem? {
        // Reads the flag that MicrophoneConnectivityStatusChanged writes. The item carries the
        // same id and GET_HELP option as that event, so both paths refer to one errorRequestId.
        return if (!state.microphoneIsConnected) {
            ErrorNotificationItem(
                message = Strings.MIC_NOT_DETECTED,
                errorRequestId = "MICROPHONE_NOT_CONNECTED_REQUEST_ID",
                errorTimestamp = current + "MICROPHONE_NOT_CONNECTED_REQUEST_ID".hashCode(),
                autoDismissTimestamp = current + DISMISS_AFTER_MS + MIC_NOT_DETECTED_DISMISS_AFTER_MS,
                options = listOf(
                    ErrorNotificationOption(
                        text = Strings.GET_HELP,
                        action = openHelpFunction
                    )
                )
            )
        } else null
    }

    /**
     * Shows a usage recommendation as the avatar's transcript. Nothing is queued, so a
     * recommendation that arrives while the toolbar is hidden, or while the avatar is in any state
     * other than Hidden or Idle, is dropped.
     */
    data class SoloUsageRecommendationReceived(val usageRecommendation: UsageRecommendation, val onClickAction: (() -> Unit)? = null, val dismissAfter: Long = 10000L): SoloAvatarEvent {
        /**
         * Empty requestId: this event never goes through manageSoloError, so no id is needed.
         */
        override val requestId: String = ""

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            if (!currentState.isToolbarVisible)
                return currentState
            // For example, avatarState AvatarCloudResponse fails both equality checks, and
            // currentState is returned untouched. Only AvatarHidden and AvatarIdle pass.
            if(!(currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarHidden || currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarIdle))
                return currentState

            // Only baseAvatarStateData changes, and the solo flags are copied as they are.
            // dismissAfter and onClickAction come straight from the event, and onClickAction may
            // be null.
            return currentState.copy(baseAvatarStateData = currentState.baseAvatarStateData.copy(
                avatarState = BaseAvatarState.AvatarRecommendation,
                nortadorTranscript = usageRecommendation.recommendationText,
                dismissAfter = dismissAfter,
                onClickAction = onClickAction
            ))
        }
    }

    /**
     * The default dismissAfter of 10000 ms matters only when raising. When isConnected is true,
     * the event asks to clear DONGLE_ERROR_REQUEST_ID instead.
     */
    data class DongleConnectionStatusChanged(val message: String, val isConnected: Boolean, val dismissAfter: Long = 10000L) : SoloAvatarEvent {
        override val requestId = DONGLE_ERROR_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The new isDongleConnected is written before manageSoloError. Later
            // MicrophoneRecordPermissionsChanged events and the toolbar's microphone-permission
            // check therefore see it.
            return manageSoloError(currentState.copy(isDongleConnected = isConnected), !isConnected, message, requestId, dismissAfter)
        }

        companion object {
            const val DONGLE_ERROR_REQUEST_ID = "DONGLE_ERROR_REQUEST_ID"
        }
    }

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
        override val requestId: String = WIFI_CONNECTION_ERROR_REQUEST_ID
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The property named isConnected holds a WifiConnectionErrorStatus, not a Boolean. It
            // is stored as isWifiConnectionErrorStatus.
            val state = currentState.copy(isWifiConnectionErrorStatus = isConnected)
            // Only RequireProxyCredentials gets the configure-proxy option. Every other error
            // status raises the notification without options.
            val options = when (state.isWifiConnectionErrorStatus) {
                WifiConnectionErrorStatus.RequireProxyCredentials -> {
                    listOf(
                        ErrorNotificationOption(
                            text = Strings.CONFIGURE_PROXY_CREDENTIALS_CTA,
                            action = openProxyCredentialsConfigurationFunction
                        )
                    )
                }
                else -> emptyList()
            }

            // Any status other than NoError raises the notification. NoError asks to clear
            // WIFI_CONNECTION_ERROR_REQUEST_ID.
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
            val state = currentState.copy(isUserLoggedIn = isUserLoggedIn)

            // isError needs both a logged-out user and WebServerStatus.Started. For example,
            // isUserLoggedIn false with NotStarted gives isError false, so no login prompt is
            // raised, and a clear is requested for USER_NOT_LOGGED_REQUEST_ID.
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
            /**
             * The value leaves out the IN found in the name. ToolbarVisibilityChanged's private
             * USER_NOT_LOGGED_REQUEST_ID holds the same string. Keep both equal so that items from
             * the two paths share one id in distinctBy and in clear requests.
             */
            const val USER_NOT_LOGGED_IN_REQUEST_ID = "USER_NOT_LOGGED_REQUEST_ID"
        }
    }

    /**
     * The default dismissAfter is 10L.seconds.inWholeMilliseconds, which is 10000 ms, the same
     * value the other events write as 10000L.
     */
    data class BrowserExtensionConnectionChanged(
        val message: String,
        val isBrowserExtensionDetected: Boolean,
        val dismissAfter: Long = 10L.seconds.inWholeMilliseconds,
        val getBrowserExtensionPageFunction: () -> Unit,
    ) : SoloAvatarEvent {

        override val requestId: String = BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID

        /**
         * Stores the detection flag, then either raises with an INSTALL option when the extension
         * is missing or asks to clear when it is detected.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val newState = currentState.copy(isBrowserExtensionDetected = isBrowserExtensionDetected)
            val notificationOptions = listOf(
                ErrorNotificationOption(Strings.INSTALL, getBrowserExtensionPageFunction)
            )
            return manageSoloError(
                currentState = newState,
                isError = !isBrowserExtensionDetected,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter,
                errorNotificationOptions = notificationOptions
            )
        }

        internal companion object {
            const val BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID = "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID"
        }
    }

    /**
     * dismissAfter defaults to -1, unlike the 10000 default of most status events here. The ENABLE
     * option runs openAccessibilitySettingsFunction.
     */
    data class AccessibilityPermissionsHasChanged(
        val message: String,
        val accessibilityPermissionsAreGranted: Boolean,
        val dismissAfter: Long = -1,
        val openAccessibilitySettingsFunction: () -> Unit,
    ) : SoloAvatarEvent {

        override val requestId: String = ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val newState = currentState.copy(accessibilityPermissionsAreGranted = accessibilityPermissionsAreGranted)
            val notificationOptions = listOf(ErrorNotificationOption(Strings.ENABLE, openAccessibilitySettingsFunction))
            return manageSoloError(
                currentState = newState,
                isError = !accessibilityPermissionsAreGranted,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter,
                errorNotificationOptions = notificationOptions
            )
        }

        companion object {
            const val ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID"
        }
    }

    data class UsbAccessAvailabilityHasChanged(
        val message: String,
        val isUsbAccessAvailable: Boolean,
        val dismissAfter: Long = -1L
    ) : SoloAvatarEvent {
        override val requestId = USB_ACCESS_AVAILABILITY_REQUEST_ID

        override fun nextStateSolo(
            currentState: SoloAvatarStateData
        ): SoloAvatarStateData {
            val state = currentState.copy(isUsbAccessAvailable = isUsbAccessAvailable)
            // No options are attached, and the default dismissAfter is -1L. For a non-null
            // Boolean, isUsbAccessAvailable == false is simply the negation.
            return manageSoloError(
                state,
                isError = (isUsbAccessAvailable == false),
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter
            )
        }

        companion object {
            const val USB_ACCESS_AVAILABILITY_REQUEST_ID = "USB_ACCESS_AVAILABILITY_REQUEST_ID"
        }
    }

    /**
     * [isBatteryLevelEnough] true if power access is ok, false if it is low
     */
    data class BatteryLowLevelHasChanged(
        val message: String,
        val isBatteryLevelEnough: Boolean,
        val dismissAfter: Long = 8_000L
    ) : SoloAvatarEvent {
        /**
         * Carries no battery number: the caller supplies the message text. The toolbar path
         * instead formats the level read from ObserveRcuBatteryLevelUseCase.
         */
        override val requestId = BATTERY_LOW_LEVEL_REQUEST_ID

        override fun nextStateSolo(
            currentState: SoloAvatarStateData
        ): SoloAvatarStateData {
            val state = currentState.copy(isBatteryLevelEnough = isBatteryLevelEnough)
            return manageSoloError(
                state,
                isError = (isBatteryLevelEnough == false),
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter
            )
        }

        companion object {
            const val BATTERY_LOW_LEVEL_REQUEST_ID = "BATTERY_LOW_LEVEL_REQUEST_ID"
        }
    }

    data class WebServerStartedHasChanged(
        val message: String,
        val webServerStatus: WebServerStatus,
        val dismissAfter: Long = -1L
    ) : SoloAvatarEvent {
        override val requestId = WEB_SERVER_STARTED_REQUEST_ID

        override fun nextStateSolo(
            currentState: SoloAvatarStateData
        ): SoloAvatarStateData {
            val state = currentState.copy(webServerStatus = webServerStatus)
            // Both Started and NotStarted count as no error. Any other status raises the
            // notification with dismissAfter -1L, and returning to either of those two asks to
            // clear WEB_SERVER_STARTED_REQUEST_ID.
            return manageSoloError(
                state,
                isError = (
                        webServerStatus != WebServerStatus.Started &&
                                webServerStatus != WebServerStatus.NotStarted
                        ),
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter
            )
        }

        companion object {
            const val WEB_SERVER_STARTED_REQUEST_ID = "WEB_SERVER_STARTED_REQUEST_ID"
        }
    }

    /**
     * Unlike the other flag events, dismissAfter is fixed at -1 here rather than taken as a
     * property.
     */
    data class MicrophoneRecordPermissionsChanged(
        val message: String,
        val hasRecordPermissions: Boolean,
        val resetMicrophonePermissionsFunction: () -> Unit
    ): SoloAvatarEvent {
        override val requestId = MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val state = currentState
                .copy(
                    microphonePermissionsAreGranted = hasRecordPermissions
                )
            // Also reads isDongleConnected from the state, so the order of events matters. A
            // denial recorded while the dongle is disconnected takes the clear branch here. It
            // only appears again when ToolbarVisibilityChanged rebuilds its items with the dongle
            // connected.
            return manageSoloError(
                    currentState = state,
                    isError = !hasRecordPermissions && state.isDongleConnected,
                    message = message,
                    requestId = requestId,
                    dismissAfter = -1,
                    errorNotificationOptions = listOf(
                        ErrorNotificationOption(
                            text = Strings.ALLOW,
                            action = resetMicrophonePermissionsFunction
                        )
                    )
                )
        }

        companion object {
            const val MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID"
        }
    }

    data class MicrophoneConnectivityStatusChanged(
        val message: String,
        val microphoneIsConnected: Boolean,
        val dismissAfter: Long = 10000,
        val getHelpFunction: () -> Unit
    ): SoloAvatarEvent {
        override val requestId = MICROPHONE_NOT_CONNECTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Raises with a GET_HELP option when the microphone is missing. When it reconnects,
            // the event asks to clear MICROPHONE_NOT_CONNECTED_REQUEST_ID.
            return manageSoloError(
                    currentState = currentState
                        .copy(
                            microphoneIsConnected = microphoneIsConnected
                        ),
                    isError = !microphoneIsConnected,
                    message = message,
                    requestId = requestId,
                    dismissAfter = dismissAfter,
                    errorNotificationOptions = listOf(
                        ErrorNotificationOption(
                            text = Strings.GET_HELP,
                            action = getHelpFunction
                        )
                    )
                )
        }

        companion object {
            const val MICROPHONE_NOT_CONNECTED_REQUEST_ID = "MICROPHONE_NOT_CONNECTED_REQUEST_ID"
        }
    }

    data class UserSubscriptionStatusChanged(
        val message: String,
        val isUserSubscriptionValid: Boolean,
        val dismissAfter: Long = 10000,
    ): SoloAvatarEvent {
        override val requestId: String = USER_INVALID_SUBSCRIPTION_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return currentState.copy(
                isUserSubscriptionValid = isUserSubscriptionValid
            ).let {
                // While logged out, the new flag is stored but manageSoloError is skipped, so
                // nothing is raised or cleared. return@nextStateSolo leaves the whole method from
                // inside the inline let. isUserLoggedIn comes from an earlier
                // UserLoginStatusChanged.
                if(!it.isUserLoggedIn) return@nextStateSolo it

                manageSoloError(
                    currentState = it,
                    isError = !isUserSubscriptionValid,
                    message = message,
                    requestId = requestId,
                    dismissAfter = dismissAfter
                )
            }
        }

        companion object {
            const val USER_INVALID_SUBSCRIPTION_REQUEST_ID = "USER_INVALID_SUBSCRIPTION_REQUEST_ID"
        }
    }

    /**
     * Switches toolbar visibility and, when the toolbar is shown, turns every stored status flag
     * into error items. The callbacks and use cases are carried so that the rebuilt items can
     * offer actions and format their messages. This is not a data class, so two instances compare
     * by identity.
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
            // A repeated visibility value changes nothing: no item is rebuilt, even if flags
            // changed while visibility stayed the same.
            if (isVisible == currentState.isToolbarVisible) return currentState
            var nextState = currentState.copy(isToolbarVisible = isVisible)

            // A hidden toolbar takes pending error notifications and recommendations down with it
            if (!nextState.isToolbarVisible) {
                // Both matching branches apply the same ClearToHidden transition. Other states,
                // such as a cloud response, keep their display, and only the visibility flag
                // changes.
                when (nextState.baseAvatarStateData.avatarState) {
                    is BaseAvatarState.AvatarErrorNotification -> {
                        nextState = BaseAvatarEvent.ClearToHidden.nextState(nextState) as SoloAvatarStateData
                    }
                    is BaseAvatarState.AvatarRecommendation -> {
                        nextState = BaseAvatarEvent.ClearToHidden.nextState(nextState) as SoloAvatarStateData
                    }
                    else -> {
                        //nothing to do
                    }
                }
                // Returning here means that hiding the toolbar never builds error items.
                return nextState
            }

            // Reached only when the toolbar has just become visible.
            nextState = when (nextState.baseAvatarStateData.avatarState) {
                BaseAvatarState.AvatarHidden,
                BaseAvatarState.AvatarIdle -> {
                    // From Hidden or Idle, the rebuilt list replaces the errorList of
                    // baseAvatarStateData outright.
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
                    // With no active flags, the state keeps its Hidden or Idle avatar. Otherwise
                    // it moves to AvatarErrorNotification with dismissAfter -1L and an empty
                    // requestId.
                    if (errors.isNotEmpty()) {
                        nextState.copyFor(nextState.baseAvatarStateData.copy(avatarState = BaseAvatarState.AvatarErrorNotification,
                        errorList = errors,
                        dismissAfter = -1L,
                        requestId = "")) as SoloAvatarStateData
                    } else {
                        nextState
                    }
                }
                BaseAvatarState.AvatarErrorNotification -> {
                    // Fresh items come before the existing errorList, and distinctBy keeps the
                    // first item for each errorRequestId. A rebuilt item therefore replaces an
                    // existing one with the same id, bringing new timestamps, while existing items
                    // whose ids are not rebuilt stay. For example, existing [DONGLE, X] plus
                    // rebuilt [DONGLE'] gives [DONGLE', X].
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

                    // Only errorList changes here. dismissAfter and requestId of
                    // baseAvatarStateData are kept, unlike in the Hidden/Idle branch.
                    nextState.copyFor(nextState.baseAvatarStateData.copy(avatarState = BaseAvatarState.AvatarErrorNotification,
                        errorList = events.distinctBy { it.errorRequestId })) as SoloAvatarStateData
                }
                else -> {
                    // Any other avatar state keeps its display. The flags stay recorded and are
                    // used the next time the toolbar goes from hidden to visible.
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
            // Read once so that all items from one rebuild share the same base time.
            val currentTime = AvatarTimeProvider.currentTimeInMs
            // listOfNotNull drops inactive conditions. The argument order sets the order of
            // errorList, and in the AvatarErrorNotification branch these items come before the
            // existing ones. The conditions mirror the isError checks of the per-flag events.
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


        /**
         * errorTimestamp adds the id's String.hashCode() to currentTime, so items built in one
         * call differ by id unless two hashes collide. A hash may be negative, so the timestamp
         * can be earlier than currentTime. autoDismissTimestamp is -1L here, as it is for the
         * web-server item.
         */
        private fun usbAccessNotAvailable(
            state: SoloAvatarStateData,
            currentTime: Long
        ) = if (!state.isUsbAccessAvailable) ErrorNotificationItem(
            message = Strings.USB_ACCESS_NOT_AVAILABLE_MESSAGE,
            errorRequestId = USB_ACCESS_AVAILABILITY_REQUEST_ID,
            errorTimestamp = currentTime + USB_ACCESS_AVAILABILITY_REQUEST_ID.hashCode(),
            autoDismissTimestamp = -1L
        ) else null

        /**
         * Formats the use case's current level into the message, using 0 when the value is null.
         * autoDismissTimestamp is currentTime + 8000 with no extra offset, so 1000 gives 9000.
         */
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

        /**
         * The message comes from toUserMessage() of the stored status. Started and NotStarted
         * yield null, the same pair WebServerStartedHasChanged treats as no error.
         */
        private fun webServerStatus(
            state: SoloAvatarStateData,
            currentTime: Long
        ) = if (state.webServerStatus != WebServerStatus.Started && state.webServerStatus != WebServerStatus.NotStarted) ErrorNotificationItem(
            message = state.webServerStatus.toUserMessage(),
            errorRequestId = WEB_SERVER_STARTED_REQUEST_ID,
            errorTimestamp = currentTime + WEB_SERVER_STARTED_REQUEST_ID.hashCode(),
            autoDismissTimestamp = -1L
        ) else null

        /**
         * The offset 8000 + 20 equals DISMISS_AFTER_MS + BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS,
         * so currentTime 1000 gives 9020.
         */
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

        /**
         * Same condition as UserLoginStatusChanged. The offset 8000 + 8030 equals DISMISS_AFTER_MS
         * + LOG_IN_NOTIFICATION_DISMISS_AFTER_MS, so currentTime 1000 gives 17030.
         */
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

        /**
         * Any status other than NoError yields an item. The offset 8000 + 0 matches
         * WIFI_NOTIFICATION_DISMISS_AFTER_MS, so currentTime 1000 gives 9000.
         */
        private fun wifiNotConnectedOrNull(
            state: SoloAvatarStateData,
            currentTime: Long,
            openProxyCredentialsConfigurationFunction: () -> Unit
        ): ErrorNotificationItem? = if (state.isWifiConnectionErrorStatus != WifiConnectionErrorStatus.NoError) {
            // Disconnected gets the plain disconnection text, and every other error status gets
            // the proxy text. The options follow the same rule as in WifiConnectionStatusChanged.
            ErrorNotificationItem(
                message = if (state.isWifiConnectionErrorStatus == WifiConnectionErrorStatus.Disconnected)
                    Strings.WIFI_DISCONNECTION_ERROR
                else Strings.WIFI_DISCONNECTION_PROXY_ERROR,
                errorRequestId = WIFI_CONNECTION_ERROR_REQUEST_ID,
                errorTimestamp = currentTime + WIFI_CONNECTION_ERROR_REQUEST_ID.hashCode(),
                autoDismissTimestamp = currentTime + 8000L + 0L,
                options = when(state.isWifiConnectionErrorStatus) {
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

        /**
         * Returns an item when isDongleConnected is false and null otherwise. The offset 8000 + 10
         * gives 9010 at currentTime 1000.
         */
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

        /**
         * Returns an item when permissions are not granted. The offset 8000 + 30 matches
         * ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS, so currentTime 1000 gives 9030.
         */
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


        // Asks for microphone access when the dongle is connected but recording isn't allowed.
        private fun microphonePermissionsAreGrantedOrNull(
            state: SoloAvatarStateData,
            current: Long,
            openMicrophoneSettings: () -> Unit
        ): ErrorNotificationItem? {
            // The offset 8000 + 24030 equals DISMISS_AFTER_MS +
            // MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS, so currentTime 1000 gives 33030. The
            // id literal equals the constant of MicrophoneRecordPermissionsChanged.
            return if (!state.microphonePermissionsAreGranted && state.isDongleConnected) {
                ErrorNotificationItem(
                    Strings.MIC_PERMISSIONS_NOT_GRANTED_MESSAGE,
                    "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID",
                    current + "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID".hashCode(),
                    current + 8000L + 24030L,
                    listOf(ErrorNotificationOption(Strings.ALLOW, openMicrophoneSettings))
                )
            } else null
        }

        // Tells a logged-in user, by e-mail, that the subscription isn't valid.
        private fun userSubscriptionValid(
            state: SoloAvatarStateData,
            current: Long,
            observeLoginStateUseCase: ObserveLoginStateUseCase
        ): ErrorNotificationItem? {
            // The e-mail is read from the login state when the item is built, so the stored text
            // does not follow later login changes. The offset is 8000 + 40, matching
            // INVALID_SUBSCRIPTION_DISMISS_AFTER_MS.
            return if (!state.isUserSubscriptionValid && state.isUserLoggedIn) {
                ErrorNotificationItem(
                    String.format(
                        Strings.USER_WITHOUT_VALID_SUBSCRIPTION,
                        observeLoginStateUseCase.loginState.value.getEmail()
                    ),
                    "USER_INVALID_SUBSCRIPTION_REQUEST_ID",
                    current + "USER_INVALID_SUBSCRIPTION_REQUEST_ID".hashCode(),
                    current + 8000L + 40L
                )
            } else null
        }


        /**
         * Private copies of the outer events' ids, holding equal values. Inside this class these
         * names resolve to the copies, so keep both sets in step when changing a value.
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
    /**
     * Offers the remote firmware update: [retry] installs it, [cancel] puts it off.
     */
    data class RCUFirmwareUpdateAvailable(
        val retry: () -> Unit,
        val cancel: () -> Unit,
    ) : SoloAvatarEvent {
        override val requestId: String = "RCUFirmwareUpdateRequestId"

        /**
         * Offers two NortadorOption choices through CloudNotificationReceived, with dismissAfter
         * -1L and a null icon, rather than as an error item.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            BaseAvatarEvent.CloudNotificationReceived(
                Strings.FIRMWARE_UPDATE_AVAILABLE,
                requestId,
                -1L,
                null,
                listOf(NortadorOption(Strings.FIRMWARE_UPDATE_INSTALL_NOW, retry), NortadorOption(Strings.FIRMWARE_UPDATE_REMIND_ME_LATER, cancel)),
            ).nextState(currentState) as SoloAvatarStateData
    }


    data class RCUFirmwareUpdateInProgress(
        val progress: Int = 0
    ) : SoloAvatarEvent {

        override val requestId: String = "RCUFirmwareUpdateInProgressRequestId"

        /**
         * Shows a fixed processing message with the WARNING icon and dismissAfter -1L.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            BaseAvatarEvent.CloudNotificationReceived(
                Strings.FIRMWARE_UPDATE_PROCESSING_MESSAGE,
                requestId,
                -1L,
                IconType.WARNING,
                emptyList()
            ).nextState(currentState) as SoloAvatarStateData

    }

    /**
     * As a data object it has one fixed requestId. It shows for 10000 ms with the FAILURE icon and
     * no options.
     */
    data object RCUFirmwareUpdateFailed : SoloAvatarEvent {

        override val requestId: String = "RCUFirmwareUpdateFailedRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            BaseAvatarEvent.CloudNotificationReceived(
                Strings.FIRMWARE_UPDATE_FAILED_MESSAGE,
                requestId,
                10000L,
                IconType.FAILURE,
                emptyList()
            ).nextState(currentState) as SoloAvatarStateData
    }

    /**
     * Shown for 10000 ms with the SUCCESS icon, under its own id, separate from the software
     * update success notice.
     */
    data object RCUFirmwareUpdateSuccess: SoloAvatarEvent {
        override val requestId: String = "RCUFirmwareUpdateSuccessRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                Strings.FIRMWARE_UPDATE_SUCCESSFUL_MESSAGE,
                requestId,
                10000,
                IconType.SUCCESS,
                emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    /**
     * Same shape as RCUFirmwareUpdateSuccess, with its own message and id.
     */
    data object SoftwareUpdateSuccess: SoloAvatarEvent {
        override val requestId: String = "SoftwareUpdateSuccessRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                Strings.SOFTWARE_UPDATE_SUCCESSFUL_MESSAGE,
                requestId,
                10000,
                IconType.SUCCESS,
                emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    /**
     * Unlike the other update notices, this one goes through manageSoloError as an error entry.
     * isError is always true, so this event never asks for clearing.
     */
    data object SoftwareUpdateAvailable: SoloAvatarEvent {
        override val requestId: String = "SOFTWARE_UPDATE_AVAILABLE_REQUEST_ID"

        // A dismissAfter of -1 keeps the notification until it is removed
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.SOFTWARE_UPDATE_AVAILABLE_MESSAGE,
                requestId = requestId,
                dismissAfter = -1,
                errorNotificationOptions = emptyList(),
            )
    }

    class RCUConnectionFailure(@VisibleForTesting val show: Boolean, private val onInstallClicked: () -> Unit = {}) : SoloAvatarEvent {
        override val requestId: String = RCU_CONNECTION_FAILURE_REQUEST_ID

        // When show is false, the event asks to clear RCU_CONNECTION_FAILURE_REQUEST_ID. When
        // true, it raises for 15000 ms with an install action, which is a no-op lambda by default.
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return manageSoloError(
                currentState = currentState,
                isError = show,
                message = Strings.RCU_INSTALL_FIND_MY_REMOTE_MESSAGE,
                requestId = requestId,
                dismissAfter = 15000,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        Strings.RCU_INSTALL_FIND_MY_REMOTE_ACTION,
                        onInstallClicked
                    )
                ),
            )
        }

        companion object {
            const val RCU_CONNECTION_FAILURE_REQUEST_ID = "RCU_CONNECTION_FAILURE_REQUEST_ID"
        }
    }

    data object TrayIconClicked: SoloAvatarEvent {
        override val requestId: String = ""

        // A tray click hides the avatar only while a response or suggestion is on screen
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData = when(currentState.baseAvatarStateData.avatarState) {
            // States not listed here, including error notifications and recommendations, are
            // returned unchanged.
            BaseAvatarState.AvatarCloudResponse,
            BaseAvatarState.AvatarCloudResponseDisambiguation,
            BaseAvatarState.AvatarContextualSuggestion,
            BaseAvatarState.AvatarContextualSuggestionDisambiguation,
            BaseAvatarState.AvatarLocalDisambiguation,
            BaseAvatarState.AvatarErrorResponse,
             -> {
                BaseAvatarEvent.ClearToHidden.nextState(currentState) as SoloAvatarStateData
            }

            else -> currentState
        }
    }

    data object MacOsStartupItemMessage : SoloAvatarEvent {
        override val requestId: String = "MACOS_STARTUP_ITEM_MESSAGE_REQUEST_ID"

        /**
         * Always raises, for 15000 ms and without options. The event has no clear path of its own.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.MACOS_STARTUP_ITEM_MESSAGE,
                requestId = requestId,
                dismissAfter = 15000L
            )
    }

    class AccessibilityPermissionsRestartReminder(
        @VisibleForTesting val show: Boolean,
        @VisibleForTesting val errorRestarting: Boolean,
        private val onRestartClicked: (() -> Unit)? = null
    ) : SoloAvatarEvent {

        override val requestId: String = ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID

        /**
         * show decides between raising and clearing. errorRestarting only selects the message, so
         * both messages share ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = show,
                message = if (errorRestarting) {
                    Strings.RESTART_FAILED_MESSAGE
                } else {
                    Strings.ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_MESSAGE
                },
                requestId = requestId,
                dismissAfter = -1,
                errorNotificationOptions = onRestartClicked
                    ?.let {
                        // Without onRestartClicked, the notification carries no button: ?.let
                        // yields null and orEmpty turns it into an empty list.
                        listOf(
                            ErrorNotificationOption(
                                text = Strings.ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_BUTTON,
                                action = onRestartClicked
                            )
                        )
                    }
                    .orEmpty()
            )

        companion object {
            const val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID =
                "ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID"
        }
    }

    data object RestartErrorMessage : SoloAvatarEvent {
        override val requestId: String = "RESTART_ERROR_MESSAGE_REQUEST_ID"

        /**
         * Shows the same failure text as the reminder's errorRestarting case, but under its own
         * id, so it is tracked separately from the reminder.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RESTART_FAILED_MESSAGE,
                requestId = requestId,
                dismissAfter = -1,
            )
    }

    data class IgnoredButtonPressedLoggedOut(
        private val openLoginPage: OpenLoginPage
    ) : SoloAvatarEvent {

        /**
         * requestId is a body property, so the data class's equals leaves it out, and each
         * instance draws a new random UUID. Each press therefore raises under a new id; for
         * example, two presses give two distinct RCU_IGNORE_ ids.
         */
        override val requestId: String = "RCU_IGNORE_${UUID.randomUUID()}"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RCU_INACTIVE_NO_LOGIN,
                requestId = requestId,
                dismissAfter = 5000L,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        text = Strings.LOG_IN,
                        action = { openLoginPage.invoke() }
                    )
                )
            )
    }

    data object IgnoredButtonPressedInvalidSubscription : SoloAvatarEvent {
        /**
         * As a data object it is initialized once, so the UUID is drawn once and every press
         * reuses the same id, unlike IgnoredButtonPressedLoggedOut.
         */
        override val requestId: String = "RCU_IGNORE_${UUID.randomUUID()}"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RCU_INACTIVE_WITHOUT_VALID_SUBSCRIPTION,
                requestId = requestId,
                dismissAfter = 5000L
            )
    }
}
