package org.nortador.sharedui.avatarmanager.events

import kotlin.time.Duration.Companion.seconds
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings

sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * dismissAfter defaults to 10 seconds in milliseconds, i.e. 10000, and reaches manageSoloError
     * unchanged.
     */
    data class BrowserExtensionConnectionChanged(
        val message: String,
        val isBrowserExtensionDetected: Boolean,
        val dismissAfter: Long = 10L.seconds.inWholeMilliseconds,
        val getBrowserExtensionPageFunction: () -> Unit,
    ) : SoloAvatarEvent {

        /**
         * Every instance shares this constant ID, so detection and a later loss are reported under
         * the same request.
         */
        override val requestId: String = BROWSER_EXTENSION_NOT_DETECTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The flag is copied into the state before manageSoloError runs, so the new value is
            // kept whether the change raises or clears the error.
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
     * Unlike the extension event, dismissAfter defaults to -1 rather than a millisecond duration,
     * and is passed through unchanged.
     */
    data class AccessibilityPermissionsHasChanged(
        val message: String,
        val accessibilityPermissionsAreGranted: Boolean,
        val dismissAfter: Long = -1,
        val openAccessibilitySettingsFunction: () -> Unit,
    ) : SoloAvatarEvent {

        override val requestId: String = ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Same order as the extension event: store the permission flag first, then pass its
            // negation as isError.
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
}
