/*
 * Defines the solo-mode avatar events, each turning a SoloAvatarStateData into its next state
 * through nextStateSolo. The generic nextState and produceState entry points cast the state to the
 * solo type and delegate. Most status events first copy one flag into the state and then call
 * manageSoloError. That helper either raises an error or clears it, keyed by the event's
 * requestId, so one event class both shows and withdraws its own notification.
 * ToolbarVisibilityChanged rebuilds the whole error list from those stored flags when the toolbar
 * is shown. The firmware and software update events wrap
 * BaseAvatarEvent.CloudNotificationReceived.
 */
package org.nortador.sharedui.avatarmanager.events

import java.util.UUID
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
import org.nortador.sharedui.viewmodels.toUserMessage
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

/**
 * Sealed, so every solo event is declared in this interface and a when over SoloAvatarEvent can be
 * exhaustive.
 */
sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * The dismiss constants are offsets that the toolbar helpers add to the current time plus
     * DISMISS_AFTER_MS. The resulting absolute dismiss times are current+8000 for wifi, +8010 for
     * dongle, +8020 for the browser extension, +8030 for accessibility, +8040 for subscription,
     * +16030 for login, +24030 for microphone-not-detected and +32030 for microphone permissions.
     */
    companion object {
        /**
         * Base delay in milliseconds that every toolbar-built item with a timed dismissal adds on
         * top of its own offset.
         */
        const val DISMISS_AFTER_MS = 8000L
        const val WIFI_NOTIFICATION_DISMISS_AFTER_MS = 0L
        /**
         * The 10, 20, 30 and 40 ms steps above the wifi offset give the first five timed items
         * distinct dismiss times, even though they share one timestamp.
         */
        const val DONGLE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = WIFI_NOTIFICATION_DISMISS_AFTER_MS + 10L
        const val BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = WIFI_NOTIFICATION_DISMISS_AFTER_MS + 20L
        const val ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS = WIFI_NOTIFICATION_DISMISS_AFTER_MS + 30L
        const val INVALID_SUBSCRIPTION_DISMISS_AFTER_MS = WIFI_NOTIFICATION_DISMISS_AFTER_MS + 40L
        /**
         * Adds a whole DISMISS_AFTER_MS on top of the base, so the login item outlasts the
         * network, dongle, extension, accessibility and subscription items by roughly eight
         * seconds.
         */
        const val LOG_IN_NOTIFICATION_DISMISS_AFTER_MS = WIFI_NOTIFICATION_DISMISS_AFTER_MS + DISMISS_AFTER_MS + 30L
        /**
         * Two extra DISMISS_AFTER_MS steps: 0 + 16000 + 30 = 16030, and after the helper adds its
         * own 8000 the absolute time becomes current+24030.
         */
        const val MIC_NOT_DETECTED_DISMISS_AFTER_MS = WIFI_NOTIFICATION_DISMISS_AFTER_MS + (2 * DISMISS_AFTER_MS) + 30L
        /**
         * Three extra steps: 0 + 24000 + 30 = 24030, which becomes current+32030 once the helper
         * adds DISMISS_AFTER_MS.
         */
        const val MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS = WIFI_NOTIFICATION_DISMISS_AFTER_MS + (3 * DISMISS_AFTER_MS) + 30L
        private const val DISMISS_AFTER_MULTIPLIER = 10L
    }

    /**
     * The unchecked cast throws ClassCastException if a non-solo AvatarStateData reaches a solo
     * event, so callers must only pair these events with SoloAvatarStateData.
     */
    override fun nextState(currentState: AvatarStateData): AvatarStateData = nextStateSolo(currentState as SoloAvatarStateData)

    /**
     * The default is the identity, so an event that does not override this leaves the state
     * untouched.
     */
    fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData = currentState

    /**
     * Uses the same cast precondition as nextState.
     */
    override fun produceState(currentState: AvatarStateData): Flow<AvatarStateData> = produceStateSolo(currentState as SoloAvatarStateData)

    /**
     * A cold flow: nextStateSolo runs only when the flow is collected, and each collection emits
     * exactly one state.
     */
    fun produceStateSolo(currentState: SoloAvatarStateData): Flow<SoloAvatarStateData> = flow { emit(nextStateSolo(currentState)) }

    /**
     * Central raise-or-clear switch. When isError is true it builds a CloudErrorResponseReceived
     * from the message, requestId, dismissAfter and options. When isError is false it builds a
     * ClearErrorRequestReceived carrying only the requestId, so message, dismissAfter and options
     * are ignored. Both branches use the same requestId, which is how a later "resolved" event
     * targets the error an earlier event raised. The base result is cast back to the solo type.
     */
    fun manageSoloError(
        currentState: SoloAvatarStateData,
        isError: Boolean,
        message: String,
        requestId: String,
        dismissAfter: Long = 10000,
        errorNotificationOptions: List<ErrorNotificationOption> = emptyList(),
    ): SoloAvatarStateData {
        return (if (isError) BaseAvatarEvent.CloudErrorResponseReceived(
            message = message,
            requestId = requestId,
            dismissAfter = dismissAfter,
            errorNotificationOptions = errorNotificationOptions
        ) else BaseAvatarEvent.ClearErrorRequestReceived(requestId = requestId)).nextState(currentState) as SoloAvatarStateData
    }

    /**
     * Shows a usage recommendation only when the avatar has nothing else to display. A
     * recommendation that arrives at any other time is dropped, not queued. Its requestId is
     * empty.
     */
    data class SoloUsageRecommendationReceived(
        val usageRecommendation: UsageRecommendation,
        val onClickAction: (() -> Unit)? = null,
        val dismissAfter: Long = 10000,
    ) : SoloAvatarEvent {
        override val requestId: String = ""

        /**
         * Does nothing while the toolbar is hidden. The recommendation also replaces only the
         * Hidden and Idle states, so cloud responses, errors and other active states keep priority
         * over it.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            if (!currentState.isToolbarVisible) return currentState
            return when (currentState.baseAvatarStateData.avatarState) {
                BaseAvatarState.AvatarHidden, BaseAvatarState.AvatarIdle -> currentState.copy(
                    baseAvatarStateData = currentState.baseAvatarStateData.copy(
                        avatarState = BaseAvatarState.AvatarRecommendation,
                        recommendationText = usageRecommendation.recommendationText,
                        dismissAfter = dismissAfter,
                        onClickAction = onClickAction
                    )
                )
                else -> currentState
            }
        }
    }

    /**
     * Tracks the USB dongle. isConnected=false raises the dongle error, and true clears it.
     */
    data class DongleConnectionStatusChanged(
        val message: String,
        val isConnected: Boolean,
        val dismissAfter: Long = 10000L
    ) : SoloAvatarEvent {

        override val requestId: String = DONGLE_ERROR_REQUEST_ID

        /**
         * The flag is copied before manageSoloError runs, so the raised or cleared state already
         * carries the new isDongleConnected value. The toolbar rebuild later reads that same flag.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            currentState.copy(isDongleConnected = isConnected).let {
                manageSoloError(it, !isConnected, message, requestId, dismissAfter)
            }

        companion object {
            /**
             * Shared with the toolbar's isDongleConnected helper, so an error raised here and one
             * rebuilt there have the same errorRequestId.
             */
            const val DONGLE_ERROR_REQUEST_ID = "DONGLE_ERROR_REQUEST_ID"
        }
    }

    /**
     * Same raise-or-clear pattern as the dongle event, driven by isWifiConnected.
     */
    data class WifiConnectionStatusChanged(
        val message: String,
        val isConnected: Boolean,
        val dismissAfter: Long = 10000L
    ) : SoloAvatarEvent {

        override val requestId: String = WIFI_CONNECTION_ERROR_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            currentState.copy(isWifiConnected = isConnected).let {
                manageSoloError(it, !isConnected, message, requestId, dismissAfter)
            }

        companion object {
            const val WIFI_CONNECTION_ERROR_REQUEST_ID = "WIFI_CONNECTION_ERROR_REQUEST_ID"
        }
    }

    /**
     * Login changes raise an error only when the user is logged out and the web server is Started.
     * A logout while the server is in any other state takes the clear branch. In that case the
     * "Log in" option is built but not used.
     */
    data class UserLoginStatusChanged(
        val message: String,
        val isUserLoggedIn: Boolean,
        val webServerStatus: WebServerStatus,
        val dismissAfter: Long = 10000L,
        val loginFunction: () -> Unit,
    ) : SoloAvatarEvent {

        override val requestId: String = USER_NOT_LOGGED_IN_REQUEST_ID

        /**
         * Example: isUserLoggedIn=false with webServerStatus=Started raises the error with a "Log
         * in" button. The same logout with a non-Started status clears
         * USER_NOT_LOGGED_IN_REQUEST_ID instead, while still storing isUserLoggedIn=false.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            currentState.copy(isUserLoggedIn = isUserLoggedIn).let {
                manageSoloError(
                    it,
                    !isUserLoggedIn && webServerStatus == WebServerStatus.Started,
                    message,
                    requestId,
                    dismissAfter,
                    listOf(
                        ErrorNotificationOption(
                            "Log in",
                            loginFunction,
                        )
                    )
                )
            }

        companion object {
            /**
             * The value differs from the constant's name, but userNotLoggedInOrNull uses the same
             * constant, so both paths still agree on the id.
             */
            const val USER_NOT_LOGGED_IN_REQUEST_ID = "USER_NOT_LOGGED_REQUEST_ID"
        }
    }

    /**
     * Raises an error with an "Install" option while the browser extension is not detected, and
     * clears it once the extension is detected.
     */
    data class BrowserExtensionConnectionChanged(
        val message: String,
        val isBrowserExtensionDetected: Boolean,
        val dismissAfter: Long = 10000L,
        val getBrowserExtensionPageFunction: () -> Unit,
    ) : SoloAvatarEvent {
        override val requestId: String = BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            currentState.copy(isBrowserExtensionDetected = isBrowserExtensionDetected).let {
                manageSoloError(
                    it,
                    !isBrowserExtensionDetected,
                    message,
                    requestId,
                    dismissAfter,
                    listOf(ErrorNotificationOption("Install", getBrowserExtensionPageFunction))
                )
            }

        companion object {
            const val BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID = "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID"
        }
    }

    /**
     * Unlike the 10000 ms default of the connection events, this one defaults dismissAfter to -1,
     * the same value the toolbar path gives its persistent lists.
     */
    data class AccessibilityPermissionsHasChanged(
        val message: String,
        val accessibilityPermissionsAreGranted: Boolean,
        val dismissAfter: Long = -1L,
        val openAccessibilitySettingsFunction: () -> Unit,
    ) : SoloAvatarEvent {
        override val requestId: String = ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            currentState.copy(accessibilityPermissionsAreGranted = accessibilityPermissionsAreGranted).let {
                manageSoloError(
                    it,
                    !accessibilityPermissionsAreGranted,
                    message,
                    requestId,
                    dismissAfter,
                    listOf(
                        ErrorNotificationOption(
                            "Enable",
                            openAccessibilitySettingsFunction
                        )
                    )
                )
            }

        companion object {
            const val ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID"
        }
    }

    /**
     * Has no action button. The error is raised whenever USB access is reported unavailable.
     */
    data class UsbAccessAvailabilityHasChanged(
        val message: String,
        val isUsbAccessAvailable: Boolean,
        val dismissAfter: Long = -1L,
    ) : SoloAvatarEvent {
        override val requestId: String = USB_ACCESS_AVAILABILITY_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            currentState.copy(isUsbAccessAvailable = isUsbAccessAvailable).let {
                manageSoloError(
                    currentState = it,
                    isError = isUsbAccessAvailable.not(),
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
     * Any status other than WebServerStatus.Started counts as an error. The stored status is also
     * read by the login event and by userNotLoggedInOrNull.
     */
    data class WebServerStartedHasChanged(
        val message: String,
        val webServerStatus: WebServerStatus,
        val dismissAfter: Long = -1L,
    ) : SoloAvatarEvent {
        override val requestId: String = WEB_SERVER_STARTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            currentState.copy(webServerStatus = webServerStatus).let {
                manageSoloError(
                    it,
                    webServerStatus != WebServerStatus.Started,
                    message,
                    requestId,
                    dismissAfter,
                )
            }

        companion object {
            const val WEB_SERVER_STARTED_REQUEST_ID = "WEB_SERVER_STARTED_REQUEST_ID"
        }
    }

    /**
     * Subscription state matters only for a logged-in user.
     */
    data class UserSubscriptionStatusChanged(
        val message: String,
        val isUserSubscriptionValid: Boolean,
        val dismissAfter: Long = 10000L
    ) : SoloAvatarEvent {

        override val requestId: String = USER_INVALID_SUBSCRIPTION_REQUEST_ID

        /**
         * While logged out, the new flag is stored but neither a raise nor a clear is issued, so
         * an already shown subscription error stays as it is. For example,
         * isUserSubscriptionValid=true arriving while logged out does not clear it.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            currentState.copy(isUserSubscriptionValid = isUserSubscriptionValid).let {
                if (!it.isUserLoggedIn) it
                else manageSoloError(it, !isUserSubscriptionValid, message, requestId, dismissAfter)
            }

        companion object {
            const val USER_INVALID_SUBSCRIPTION_REQUEST_ID = "USER_INVALID_SUBSCRIPTION_REQUEST_ID"
        }
    }

    /**
     * The permission error is raised only when a dongle is connected. dismissAfter is fixed at -1
     * here and is not a constructor parameter.
     */
    data class MicrophoneRecordPermissionsChanged(
        val message: String,
        val hasRecordPermissions: Boolean,
        val resetMicrophonePermissionsFunction: () -> Unit,
    ) : SoloAvatarEvent {

        override val requestId: String = MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID

        /**
         * Reads isDongleConnected from the copied state. That copy differs from currentState only
         * in the microphone flag, so a dongle event must already have updated the state for this
         * check to see it.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            currentState.copy(microphonePermissionsAreGranted = hasRecordPermissions).let {
                manageSoloError(
                    it,
                    !hasRecordPermissions && it.isDongleConnected,
                    message,
                    requestId,
                    dismissAfter = -1,
                    listOf(
                        ErrorNotificationOption(
                            "Allow",
                            resetMicrophonePermissionsFunction,
                        )
                    )
                )
            }

        companion object {
            const val MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID"

        }
    }

    /**
     * Raises a "Get help" error while no microphone is connected, and clears it when one is.
     */
    data class MicrophoneConnectivityStatusChanged(
        val message: String,
        val microphoneIsConnected: Boolean,
        val dismissAfter: Long = 10000L,
        val getHelpFunction: () -> Unit,
    ) : SoloAvatarEvent {
        override val requestId: String = MICROPHONE_NOT_CONNECTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return currentState.copy(microphoneIsConnected = microphoneIsConnected).let {
                manageSoloError(
                    it,
                    !microphoneIsConnected,
                    message,
                    requestId,
                    dismissAfter,

                    listOf(
                        ErrorNotificationOption(
                            "Get help",
                            getHelpFunction
                        )
                    )
                )
            }
        }

        companion object {
            const val MICROPHONE_NOT_CONNECTED_REQUEST_ID = "MICROPHONE_NOT_CONNECTED_REQUEST_ID"
        }
    }

    /**
     * Builds the toolbar's microphone item, or returns null when a microphone is connected. It is
     * an interface member rather than a private helper, but it follows the same pattern as the
     * private helpers of ToolbarVisibilityChanged.
     */
    fun microphoneIsNotDetectedOrNull(
        state: SoloAvatarStateData,
        current: Long,
        openHelpFunction: () -> Unit,
    ): ErrorNotificationItem? {
        // errorTime adds the id's String.hashCode to the timestamp. That offset is fixed per id
        // and may be negative, so errorTime can precede current. dismissAfter works out to current
        // + 8000 + 16030 = current + 24030.
        return if (state.microphoneIsConnected) null else
            ErrorNotificationItem(
                "Microphone not detected.",
                MicrophoneConnectivityStatusChanged.MICROPHONE_NOT_CONNECTED_REQUEST_ID,
                current + MicrophoneConnectivityStatusChanged.MICROPHONE_NOT_CONNECTED_REQUEST_ID.hashCode(),
                current + DISMISS_AFTER_MS + MIC_NOT_DETECTED_DISMISS_AFTER_MS,
                listOf(
                    ErrorNotificationOption(
                        "Get help",
                        openHelpFunction
                    )
                )
            )
    }

    /**
     * Toggles the toolbar. Showing it rebuilds error notifications from the status flags stored by
     * the other events. The callbacks are held here so the rebuilt items can carry their action
     * buttons.
     */
    data class ToolbarVisibilityChanged(
        val isVisible: Boolean,
        var loginFunction: () -> Unit,
        var openGetBrowserExtensionFunction: () -> Unit,
        var openAccessibilitySettingsFunction: () -> Unit,
        var resetMicrophonePermissionsFunction: () -> Unit,
        var openHelpFunction: () -> Unit,
    ) : SoloAvatarEvent {
        override val requestId: String = ""

        /**
         * A repeated event with the same visibility returns the state unchanged, so notifications
         * are not rebuilt twice.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            if (isVisible == currentState.isToolbarVisible) return currentState
            return currentState.copy(isToolbarVisible = isVisible).let {
                // On hide, an error notification or a recommendation is cleared to hidden. Every
                // other avatar state keeps running with only the flag changed.
                if (it.isToolbarVisible.not()) {
                    when (it.baseAvatarStateData.avatarState) {
                        is BaseAvatarState.AvatarErrorNotification, BaseAvatarState.AvatarRecommendation -> BaseAvatarEvent.ClearToHidden.nextState(
                            it
                        ) as SoloAvatarStateData
                        else -> it
                    }
                } else {
                    // On show, only the Hidden, Idle and ErrorNotification states are touched. Any
                    // other state keeps its content.
                    when (it.baseAvatarStateData.avatarState) {
                        BaseAvatarState.AvatarHidden, BaseAvatarState.AvatarIdle -> {
                            // All items are built from flags in the copied state, so they reflect
                            // every status event received while the toolbar was hidden.
                            val errors: List<ErrorNotificationItem> = createErrorNotificationItems(
                                it,
                                loginFunction,
                                openGetBrowserExtensionFunction,
                                openAccessibilitySettingsFunction,
                                resetMicrophonePermissionsFunction,
                                openHelpFunction
                            )
                            // With no failing status the state is returned unchanged, apart from
                            // the visibility flag. Otherwise the list is shown with dismissAfter
                            // -1 and an empty requestId, because it aggregates several errors
                            // rather than one request.
                            if (errors.isEmpty()) it else it.copyFor(
                                baseAvatarStateData = it.baseAvatarStateData.copy(
                                    avatarState = BaseAvatarState.AvatarErrorNotification,
                                    errorList = errors,
                                    dismissAfter = -1,
                                    requestId = ""
                                )
                            )
                        }
                        // Merges freshly built items with the ones already on screen.
                        BaseAvatarState.AvatarErrorNotification -> {
                            val newErrors: List<ErrorNotificationItem> =
                                createErrorNotificationItems(
                                    it,
                                    loginFunction,
                                    openGetBrowserExtensionFunction,
                                    openAccessibilitySettingsFunction,
                                    resetMicrophonePermissionsFunction,
                                    openHelpFunction
                                ).let {
                                    // The freshly built items come first, and distinctBy keeps the
                                    // first occurrence of each errorRequestId. So for an id
                                    // present in both lists, the new item with its new times and
                                    // callbacks replaces the old one, while old errors with other
                                    // ids are kept after them. currentState's errorList equals
                                    // it's here, because the copy changed only isToolbarVisible.
                                    it + currentState.baseAvatarStateData.errorList
                                }.distinctBy { error ->
                                    // do not display twice the same error if provided in 2 successive events
                                    error.errorRequestId
                                }
                            // Only avatarState and errorList are replaced, so the existing
                            // dismissAfter and requestId are kept.
                            it.copyFor(
                                baseAvatarStateData = it.baseAvatarStateData.copy(
                                    avatarState = BaseAvatarState.AvatarErrorNotification,
                                    errorList = newErrors
                                )
                            )
                        }
                        else -> it
                    }
                }
            }
        }

        /**
         * Reads the clock once, so every item in one rebuild shares the same current timestamp.
         * Items are listed in a fixed order (wifi, dongle, login, extension, accessibility,
         * subscription, microphone detection, microphone permission, USB, web server), and nulls
         * are dropped. Each helper applies the same condition as its matching event's isError, so
         * the rebuilt list matches what the events would have raised.
         */
        private fun createErrorNotificationItems(
            state: SoloAvatarStateData,
            loginFunction: () -> Unit,
            installBrowserExtension: () -> Unit,
            openAccessibilitySettingsFunction: () -> Unit,
            resetMicrophonePermissionsFunction: () -> Unit,
            openHelpFunction: () -> Unit
        ): List<ErrorNotificationItem> =
            AvatarTimeProvider.getCurrentTimeInMs().let { current: Long ->
                val listOfNotNull = listOfNotNull(
                    wifiNotConnectedOrNull(state, current),
                    isDongleConnected(state, current),
                    userNotLoggedInOrNull(state, current, loginFunction),
                    browserExtensionNotDetectedOrNull(state, current, installBrowserExtension),
                    accessibilityPermissionsAreGranted(state, current, openAccessibilitySettingsFunction),
                    userSubscriptionValid(state, current),
                    microphoneIsNotDetectedOrNull(state, current, openHelpFunction),
                    microphonePermissionsAreGrantedOrNull(state, current, resetMicrophonePermissionsFunction),
                    usbAccessNotAvailable(state, current),
                    webServerStatus(state, current)
                )
                listOfNotNull
            }

        /**
         * Uses dismissAfter -1 and has no option. Like the USB event, it has no action button.
         */
        private fun usbAccessNotAvailable(
            state: SoloAvatarStateData,
            current: Long
        ): ErrorNotificationItem? = if (state.isUsbAccessAvailable) null
        else
            ErrorNotificationItem(
                message = "Nortador is unable to detect if a USB receiver is connected. Please restart the app or contact your IT admin for further assistance.",
                errorRequestId = UsbAccessAvailabilityHasChanged.USB_ACCESS_AVAILABILITY_REQUEST_ID,
                errorTime = current + UsbAccessAvailabilityHasChanged.USB_ACCESS_AVAILABILITY_REQUEST_ID.hashCode(),
                dismissAfter = -1
            )

        /**
         * The message comes from the status itself through toUserMessage, so each non-Started
         * status shows its own text. dismissAfter is passed positionally as -1.
         */
        private fun webServerStatus(
            state: SoloAvatarStateData,
            current: Long
        ): ErrorNotificationItem? = if (state.webServerStatus == WebServerStatus.Started) null
        else ErrorNotificationItem(
            state.webServerStatus.toUserMessage(),
            WebServerStartedHasChanged.WEB_SERVER_STARTED_REQUEST_ID,
            current + WebServerStartedHasChanged.WEB_SERVER_STARTED_REQUEST_ID.hashCode(),
            -1
        )

        /**
         * The dismiss time is current + 8000 + 20 = current + 8020.
         */
        private fun browserExtensionNotDetectedOrNull(
            state: SoloAvatarStateData,
            current: Long,
            installBrowserExtension: () -> Unit
        ): ErrorNotificationItem? = if (state.isBrowserExtensionDetected) null
        else ErrorNotificationItem(
            "Nortador Chrome Extension needed for browser control.",
            BrowserExtensionConnectionChanged.BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID,
            current + BrowserExtensionConnectionChanged.BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID.hashCode(),
            current + DISMISS_AFTER_MS + BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS,
            listOf(
                ErrorNotificationOption(
                    "Install",
                    installBrowserExtension,
                )
            ),
        )

        /**
         * Mirrors UserLoginStatusChanged: null when the user is logged in or the server is not
         * Started. Otherwise the dismiss time is current + 8000 + 8030 = current + 16030.
         */
        private fun userNotLoggedInOrNull(
            state: SoloAvatarStateData,
            current: Long,
            loginFunction: () -> Unit
        ): ErrorNotificationItem? = if (state.isUserLoggedIn || state.webServerStatus != WebServerStatus.Started) null
        else ErrorNotificationItem(
            "You’re logged out.",
            UserLoginStatusChanged.USER_NOT_LOGGED_IN_REQUEST_ID,
            current + UserLoginStatusChanged.USER_NOT_LOGGED_IN_REQUEST_ID.hashCode(),
            current + DISMISS_AFTER_MS + LOG_IN_NOTIFICATION_DISMISS_AFTER_MS,
            listOf(
                ErrorNotificationOption(
                    "Log in",
                    loginFunction,
                )
            )
        )

        /**
         * Wifi has the zero offset, so its dismiss time is current + 8000, the earliest of the
         * timed items.
         */
        private fun wifiNotConnectedOrNull(
            state: SoloAvatarStateData,
            current: Long
        ): ErrorNotificationItem? = if (state.isWifiConnected) null
        else ErrorNotificationItem(
            "Nortador cannot connect. Contact your IT admin to check your network setup.",
            WifiConnectionStatusChanged.WIFI_CONNECTION_ERROR_REQUEST_ID,
            current + WifiConnectionStatusChanged.WIFI_CONNECTION_ERROR_REQUEST_ID.hashCode(),
            current + DISMISS_AFTER_MS + WIFI_NOTIFICATION_DISMISS_AFTER_MS
        )

        /**
         * Despite its name, this returns the disconnected-dongle item, or null when the dongle is
         * connected. The dismiss time is current + 8010.
         */
        private fun isDongleConnected(
            state: SoloAvatarStateData,
            current: Long
        ): ErrorNotificationItem? = if (state.isDongleConnected) null
        else ErrorNotificationItem(
            "USB receiver disconnected. Connect to use Nortador Origin.",
            DongleConnectionStatusChanged.DONGLE_ERROR_REQUEST_ID,
            current + DongleConnectionStatusChanged.DONGLE_ERROR_REQUEST_ID.hashCode(),
            current + DISMISS_AFTER_MS + DONGLE_MISSING_NOTIFICATION_DISMISS_AFTER_MS
        )

        /**
         * Returns the item when permissions are missing, or null when they are granted. The
         * dismiss time is current + 8030, which is the same offset value the login constant builds
         * on.
         */
        private fun accessibilityPermissionsAreGranted(
            state: SoloAvatarStateData,
            current: Long,
            openAccessibilitySettingsFunction: () -> Unit
        ): ErrorNotificationItem? = if (state.accessibilityPermissionsAreGranted) null
        else ErrorNotificationItem(
            "Accessibility services access needed to control this computer. Please enable, then restart the app.",
            AccessibilityPermissionsHasChanged.ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID,
            current + AccessibilityPermissionsHasChanged.ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID.hashCode(),
            current + DISMISS_AFTER_MS + ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS,
            listOf(
                ErrorNotificationOption(
                    "Enable",
                    openAccessibilitySettingsFunction,
                )
            )
        )

        /**
         * Mirrors MicrophoneRecordPermissionsChanged: no item without a connected dongle. The
         * dismiss time is current + 8000 + 24030 = current + 32030.
         */
        private fun microphonePermissionsAreGrantedOrNull(
            state: SoloAvatarStateData,
            current: Long,
            openMicrophoneSettings: () -> Unit
        ): ErrorNotificationItem? = if (state.microphonePermissionsAreGranted || !state.isDongleConnected) null
        else ErrorNotificationItem(
            "Nortador Origin would like to access your microphone. Please enable, then restart the app.",
            MicrophoneRecordPermissionsChanged.MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID,
            current + MicrophoneRecordPermissionsChanged.MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID.hashCode(),
            current + DISMISS_AFTER_MS + MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS,
            listOf(
                ErrorNotificationOption(
                    "Allow",
                    openMicrophoneSettings,
                )
            )
        )

        /**
         * Mirrors UserSubscriptionStatusChanged: a logged-out user never gets this item. The
         * dismiss time is current + 8040.
         */
        private fun userSubscriptionValid(
            state: SoloAvatarStateData,
            current: Long
        ): ErrorNotificationItem? = if (state.isUserSubscriptionValid || state.isUserLoggedIn.not()) null
        else ErrorNotificationItem(
            "Subscription not detected. Contact your admin to subscribe.",
            UserSubscriptionStatusChanged.USER_INVALID_SUBSCRIPTION_REQUEST_ID,
            current + UserSubscriptionStatusChanged.USER_INVALID_SUBSCRIPTION_REQUEST_ID.hashCode(),
            current + DISMISS_AFTER_MS + INVALID_SUBSCRIPTION_DISMISS_AFTER_MS
        )

    }

    /**
     * Shows a firmware update prompt with two actions through the base cloud-notification event,
     * with dismissAfter -1. The requestId is a constant, so repeated offers share one id.
     */
    data class RCUFirmwareUpdateAvailable(
        val onInstallClicked: () -> Unit,
        val onRemindLaterClicked: () -> Unit
    ) : SoloAvatarEvent {

        override val requestId: String = "RCUFirmwareUpdateRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                notification = "Firmware update available.",
                requestId = requestId,
                dismissAfter = -1,
                options = listOf(
                    NortadorOption(
                        option = "Install now",
                        action = onInstallClicked
                    ),
                    NortadorOption(
                        option = "Remind me later",
                        action = onRemindLaterClicked
                    )
                )
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    /**
     * Shows a fixed warning notice with no options and dismissAfter -1.
     */
    data class RCUFirmwareUpdateInProgress(
        val progress: Int = 0,
    ) : SoloAvatarEvent {

        override val requestId: String = "RCUFirmwareUpdateInProgressRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                notification = "Update in progress. Please do not use your remote, remove your Nortador dongle, or shutdown your computer until complete.",
                requestId = requestId,
                dismissAfter = -1,
                icon = IconType.WARNING,
                options = emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    /**
     * The result notices for firmware failure and success use a 10000 ms dismiss and differ only
     * in text and icon.
     */
    data object RCUFirmwareUpdateFailed : SoloAvatarEvent {

        override val requestId: String = "RCUFirmwareUpdateFailedRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                notification = "Firmware update failed. Nortador will retry tomorrow.",
                requestId = requestId,
                dismissAfter = 10000,
                icon = IconType.FAILURE,
                options = emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    data object RCUFirmwareUpdateSuccess : SoloAvatarEvent {

        override val requestId: String = "RCUFirmwareUpdateSuccessRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                notification = "Firmware successfully updated!",
                requestId = requestId,
                dismissAfter = 10000,
                icon = IconType.SUCCESS,
                options = emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    /**
     * Same shape as the firmware success notice, with its own requestId.
     */
    data object SoftwareUpdateSuccess : SoloAvatarEvent {

        override val requestId: String = "SoftwareUpdateSuccessRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                notification = "Nortador Origin successfully updated",
                requestId = requestId,
                dismissAfter = 10000,
                icon = IconType.SUCCESS,
                options = emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    /**
     * A tray click dismisses only cloud responses, contextual suggestions, their disambiguation
     * variants and error responses. Error notifications, recommendations and the Hidden and Idle
     * states are left unchanged.
     */
    data object TrayIconClicked : SoloAvatarEvent {

        override val requestId: String = ""

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return when (currentState.baseAvatarStateData.avatarState) {
                BaseAvatarState.AvatarCloudResponse -> {
                    BaseAvatarEvent.ClearToHidden.nextState(currentState) as SoloAvatarStateData
                }

                BaseAvatarState.AvatarCloudResponseDisambiguation -> {
                    BaseAvatarEvent.ClearToHidden.nextState(currentState) as SoloAvatarStateData
                }

                BaseAvatarState.AvatarContextualSuggestion -> {
                    BaseAvatarEvent.ClearToHidden.nextState(currentState) as SoloAvatarStateData
                }

                BaseAvatarState.AvatarContextualSuggestionDisambiguation -> {
                    BaseAvatarEvent.ClearToHidden.nextState(currentState) as SoloAvatarStateData
                }

                BaseAvatarState.AvatarErrorResponse -> {
                    BaseAvatarEvent.ClearToHidden.nextState(currentState) as SoloAvatarStateData
                }

                else -> currentState
            }
        }
    }

    /**
     * A plain class rather than a data class, so two instances compare by identity. show=false
     * clears RCU_CONNECTION_FAILURE_REQUEST_ID. The default callback does nothing.
     */
    class RCUConnectionFailure(
        @VisibleForTesting val show: Boolean,
        private val onInstallClicked: () -> Unit = {},
    ) : SoloAvatarEvent {

        override val requestId: String = RCU_CONNECTION_FAILURE_REQUEST_ID

        // When shown, the error stays for 15000 ms and offers a single "Grant permissions" action.
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = show,
                requestId = requestId,
                message = "Permissions are needed to use \"Find my remote\".",
                dismissAfter = 15000L,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption("Grant permissions", onInstallClicked)
                )
            )

        companion object {
            const val RCU_CONNECTION_FAILURE_REQUEST_ID = "RCU_CONNECTION_FAILURE_REQUEST_ID"
        }
    }

    /**
     * Always takes the raise branch, with no options and a 15000 ms dismiss.
     */
    data object MacOsStartupItemMessage : SoloAvatarEvent {

        override val requestId: String = "MACOS_STARTUP_ITEM_MESSAGE_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                requestId = requestId,
                message = "Nortador Origin will launch on startup. Manage in computer settings.",
                dismissAfter = 15000L,
            )
    }

    /**
     * A logged-out button press produces a short 5000 ms error with a "Log in" action.
     */
    data class IgnoredButtonPressedLoggedOut(
        private val openLoginPage: OpenLoginPage
    ) : SoloAvatarEvent {

        /**
         * A fresh random id per instance means each press becomes a separate error. No fixed-id
         * clear can target it. Because requestId is a body property, it is not part of the data
         * class equals, so two instances holding the same openLoginPage are equal despite their
         * different ids.
         */
        override val requestId: String = "RCU_IGNORE_${UUID.randomUUID()}"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = "Please log in to use Nortador",
                requestId = requestId,
                dismissAfter = 5000L,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption("Log in", { openLoginPage.invoke() })
                )
            )
    }

    /**
     * A data object, so unlike the logged-out variant its random requestId is generated once, and
     * every press reuses that same id.
     */
    data object IgnoredButtonPressedInvalidSubscription : SoloAvatarEvent {

        override val requestId: String = "RCU_IGNORE_${UUID.randomUUID()}"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                requestId = requestId,
                message = "Subscription not detected. Remote has been disabled. Contact your admin to renew or subscribe.",
                dismissAfter = 5000L,
            )
    }

    /**
     * Raises or clears the restart reminder according to show. errorRestarting only selects which
     * message is shown.
     */
    @Suppress("ktlint:standard:property-naming")
    class AccessibilityPermissionsRestartReminder(
        @VisibleForTesting val show: Boolean,
        @VisibleForTesting val errorRestarting: Boolean,
        private val onRestartClicked: (() -> Unit)? = null,
    ) : SoloAvatarEvent {

        override val requestId: String = ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID

        /**
         * dismissAfter is fixed at -1. The "Restart" button is added only when a callback was
         * supplied.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = show,
                requestId = requestId,
                message = if (!errorRestarting) {
                    "Please restart the Nortador Origin app after granting the accessibility permissions."
                } else {
                    "Restart failed. Please restart the Nortador Origin app manually."
                },
                dismissAfter = -1,
                errorNotificationOptions = if (onRestartClicked != null) {
                    // onRestartClicked is a private val, so the null check above smart-casts it to
                    // a non-null function here.
                    listOf(
                        ErrorNotificationOption(
                            "Restart", onRestartClicked
                        )
                    )
                } else {
                    // Without a callback the reminder is shown with no action button.
                    emptyList()
                }
            )

        companion object {
            const val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID = "ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID"
        }
    }
}
