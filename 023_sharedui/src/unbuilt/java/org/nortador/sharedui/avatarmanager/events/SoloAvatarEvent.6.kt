/*
 * Derives the error notifications a solo avatar state should show, returning updated copies of
 * SoloAvatarStateData instead of changing the state passed in. When the toolbar becomes visible,
 * ToolbarVisibilityChanged runs a fixed series of status checks and turns each failing check into
 * an ErrorNotificationItem stamped from one epoch-millisecond reading, then merges these with the
 * existing list. When the toolbar is hidden, it prunes by time instead.
 * RCUFirmwareUpdateInProgress reuses the base cloud-notification event to post a persistent
 * warning. Throughout, requestId strings are what tie a new notification to an earlier one.
 */
package org.nortador.sharedui.avatarmanager.events

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.toUserMessage
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.getEmail

/**
 * Being sealed, every direct implementation must live in this module and package, so a when over
 * the event kinds can be exhaustive. The opt-in covers kotlin.time.Clock, used for the timestamps.
 */
@OptIn(ExperimentalTime::class)
sealed interface SoloAvatarEvent: BaseAvatarEvent {

    /**
     * The lambdas go unchanged into the notification buttons built below. Each button holds
     * whichever callback the property referred to when nextStateSolo ran, even if the property is
     * reassigned afterwards.
     */
    data class ToolbarVisibilityChanged(
        val isVisible: Boolean,
        var loginFunction: () -> Unit,
        var openGetBrowserExtensionFunction: () -> Unit,
        var openAccessibilitySettingsFunction: () -> Unit,
        var resetMicrophonePermissionsFunction: () -> Unit,
        var openHelpFunction: () -> Unit,
        val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
        val observeLoginStateUseCase: ObserveLoginStateUseCase
    ): SoloAvatarEvent {
        /**
         * A fixed string, so every instance reports the same id whatever its fields hold.
         */
        override val requestId: String
            get() = "TOOLBAR_VISIBILITY_CHANGED_REQUEST_ID"

        // While the toolbar is shown, every failing check contributes an error notification.
        override fun nextStateSolo(
            currentState: SoloAvatarStateData
        ): SoloAvatarStateData {
            return if (isVisible) {
                // One reading is shared by every check in this pass. Each item's id is this value
                // plus the hash of its requestId, so ids differ per check and per pass.
                val now = Clock.System.now().toEpochMilliseconds()
                // The list keeps the order of the checks, and listOfNotNull drops each check that
                // returned null because its condition passed.
                val newStateData = listOfNotNull(
                    webServerStatus(currentState, now),
                    browserExtensionNotDetectedOrNull(currentState, now, openGetBrowserExtensionFunction),
                    userNotLoggedInOrNull(currentState, now, loginFunction),
                    wifiNotConnectedOrNull(currentState, now),
                    microphoneIsNotDetectedOrNull(currentState, now, openHelpFunction),
                    isDongleConnected(currentState, now),
                    accessibilityPermissionsAreGranted(currentState, now, openAccessibilitySettingsFunction),
                    microphonePermissionsAreGrantedOrNull(currentState, now, resetMicrophonePermissionsFunction),
                    userSubscriptionValid(currentState, now, observeLoginStateUseCase)
                )
                    .filter {
                        // A persistent item (dismissAfter of -1) always passes. A timed item
                        // passes only when find returns nothing or the match has no dismissAfter,
                        // so an open timed notification is not re-added with a later deadline on
                        // every visibility change.
                        it.dismissAfter == -1L || currentState.errorNotifications.find { error ->
                            error.requestId == it.requestId
                        }?.dismissAfter == null
                    }
                currentState.copy(
                    errorNotifications = HashSet<ErrorNotificationItem>().apply {
                        // Old and new items are unioned, and the set drops any item equal to one
                        // already added.
                        addAll(currentState.errorNotifications)
                        addAll(newStateData)
                    }.filterNot {
                        // An old entry is dropped when a new item shares its requestId but differs
                        // from it. An example is the earlier web-server notice, whose id came from
                        // an older timestamp. Entries for checks that now pass are not removed
                        // here.
                        it !in newStateData && newStateData.any { newError ->
                            newError.requestId == it.requestId
                        }
                    }
                )
            } else {
                // On hide, an entry is kept when callTime plus dismissAfter, less 100, is below
                // now. For example, callTime 1000 and dismissAfter 500 give 1400, so the entry is
                // kept once the clock passes 1400. A null callTime counts as 0, so such an entry
                // is always kept. The employee-already-logged-in notice is always removed.
                val errors =
                    currentState.errorNotifications
                        .filter { (it.callTime?.plus(it.dismissAfter) ?: 0L).minus(100) < Clock.System.now().toEpochMilliseconds() }
                        .filterNot { it.requestId == "EMPLOYEE_ALREADY_LOGGED_IN_REQUEST_ID" }
                currentState.copy(errorNotifications = errors)
            }
        }
        /**
         * Persistent whenever the server is not Started, with text derived from the current status
         * value.
         */
        private fun webServerStatus(state: SoloAvatarStateData, current: Long): ErrorNotificationItem? =
            if (state.webServerStatus != WebServerStatus.Started) {
                ErrorNotificationItem(
                    text = state.webServerStatus.toUserMessage(),
                    requestId = "WEB_SERVER_STARTED_REQUEST_ID",
                    id = current + "WEB_SERVER_STARTED_REQUEST_ID".hashCode(),
                    dismissAfter = -1L
                )
            } else null

        /**
         * With current = 1_000_000, the deadline is 1_008_020. Each timed check uses 8000 ms plus
         * its own offset (0, 10, 20, 30, 40, 8030 or 24030), so deadlines differ per check.
         */
        private fun browserExtensionNotDetectedOrNull(state: SoloAvatarStateData, current: Long, installBrowserExtension: () -> Unit): ErrorNotificationItem? =
            if (!state.isBrowserExtensionDetected)
                ErrorNotificationItem(
                    text = Strings.BROWSER_EXTENSION_NOT_DETECTED_ERROR_MESSAGE,
                    requestId = "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID",
                    id = current + "BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID".hashCode(),
                    dismissAfter = current + 8000L + 20L,
                    errorNotificationOptions = listOf(
                        ErrorNotificationOption(
                            text = Strings.INSTALL,
                            action = installBrowserExtension
                        )
                    )
                )
            else null

        /**
         * Raised only once the web server is Started, so it does not appear while the server
         * notice applies.
         */
        private fun userNotLoggedInOrNull(state: SoloAvatarStateData, current: Long, loginFunction: () -> Unit): ErrorNotificationItem? =
            if (!state.isUserLoggedIn && state.webServerStatus == WebServerStatus.Started)
                ErrorNotificationItem(
                    text = Strings.USER_NOT_LOGGED_IN_ERROR_MESSAGE,
                    requestId = "USER_NOT_LOGGED_REQUEST_ID",
                    id = current + "USER_NOT_LOGGED_REQUEST_ID".hashCode(),
                    dismissAfter = current + 8000L + 8030L,
                    errorNotificationOptions = listOf(
                        ErrorNotificationOption(
                            text = Strings.LOG_IN,
                            action = loginFunction
                        )
                    )
                )
            else null

        /**
         * The only timed check with no extra offset, giving a deadline of current + 8000.
         */
        private fun wifiNotConnectedOrNull(state: SoloAvatarStateData, current: Long): ErrorNotificationItem? =
            if (!state.isWifiConnected)
                ErrorNotificationItem(
                    text = Strings.WIFI_DISCONNECTION_ERROR,
                    requestId = "WIFI_CONNECTION_ERROR_REQUEST_ID",
                    id = current + "WIFI_CONNECTION_ERROR_REQUEST_ID".hashCode(),
                    dismissAfter = current + 8000L + 0L
                )
            else null

        /**
         * A missing dongle also suppresses the microphone-permission check below.
         */
        private fun isDongleConnected(state: SoloAvatarStateData, current: Long): ErrorNotificationItem? =
            if (!state.isDongleConnected)
                ErrorNotificationItem(
                    text = Strings.DONGLE_NOT_CONNECTED,
                    requestId = "DONGLE_ERROR_REQUEST_ID",
                    id = current + "DONGLE_ERROR_REQUEST_ID".hashCode(),
                    dismissAfter = current + 8000L + 10L
                )
            else null

        private fun accessibilityPermissionsAreGranted(state: SoloAvatarStateData, current: Long, openAccessibilitySettingsFunction: () -> Unit): ErrorNotificationItem? =
            if (!state.accessibilityPermissionsAreGranted)
                ErrorNotificationItem(
                    text = Strings.ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE,
                    requestId = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID",
                    id = current + "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID".hashCode(),
                    dismissAfter = current + 8000L + 30L,
                    errorNotificationOptions = listOf(
                        ErrorNotificationOption(
                            text = Strings.ENABLE,
                            action = openAccessibilitySettingsFunction
                        )
                    )
                )
            else null

        /**
         * Requires a connected dongle, so a missing dongle yields only the dongle notice, not
         * both.
         */
        private fun microphonePermissionsAreGrantedOrNull(state: SoloAvatarStateData, current: Long, openMicrophoneSettings: () -> Unit): ErrorNotificationItem? =
            if (!state.microphonePermissionsAreGranted && state.isDongleConnected)
                ErrorNotificationItem(
                    text = Strings.MIC_PERMISSIONS_NOT_GRANTED_MESSAGE,
                    requestId = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID",
                    id = current + "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID".hashCode(),
                    dismissAfter = current + 8000L + 24030L,
                    errorNotificationOptions = listOf(
                        ErrorNotificationOption(
                            text = Strings.ALLOW,
                            action = openMicrophoneSettings
                        )
                    )
                )
            else null

        /**
         * Shown only to logged-in users. The message's email comes from the login state's value
         * read at build time.
         */
        private fun userSubscriptionValid(state: SoloAvatarStateData, current: Long, observeLoginStateUseCase: ObserveLoginStateUseCase): ErrorNotificationItem? =
            if (!state.isUserSubscriptionValid && state.isUserLoggedIn)
                ErrorNotificationItem(
                    text = Strings.USER_WITHOUT_VALID_SUBSCRIPTION.format(observeLoginStateUseCase.loginState.value.getEmail()),
                    requestId = "USER_INVALID_SUBSCRIPTION_REQUEST_ID",
                    id = current + "USER_INVALID_SUBSCRIPTION_REQUEST_ID".hashCode(),
                    dismissAfter = current + 8000L + 40L
                )
            else null
    }

    data class RCUFirmwareUpdateInProgress(val progress: Int = 0): SoloAvatarEvent {
        override val requestId: String = "RCUFirmwareUpdateInProgressRequestId"
        /**
         * Delegates to CloudNotificationReceived with dismissAfter -1, a warning icon, no options
         * and this fixed requestId, so every event of this kind passes the same id. The cast
         * throws ClassCastException if nextState returns another state type.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            BaseAvatarEvent.CloudNotificationReceived(
                message = Strings.FIRMWARE_UPDATE_PROCESSING_MESSAGE,
                requestId = requestId,
                dismissAfter = -1L,
                iconType = IconType.WARNING,
                errorNotificationOptions = emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
    }

}
