/*
 * Defines the solo avatar's condition events. Each one copies its availability flag into
 * SoloAvatarStateData and then hands that updated state to manageSoloError, with the error
 * condition set to the inverse of the flag. Each event also passes its message, its dismissAfter
 * value and a fixed requestId taken from its companion constant. The accessibility event
 * additionally supplies an ENABLE option wired to its settings callback.
 */
package org.nortador.sharedui.avatarmanager.events

import kotlin.time.Duration.Companion.seconds
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings

sealed interface SoloAvatarEvent: BaseAvatarEvent {
    data class AccessibilityPermissionsHasChanged(
        val message: String,
        val accessibilityPermissionsAreGranted: Boolean,
        val dismissAfter: Long = -1L,
        val openAccessibilitySettingsFunction: () -> Unit
    ): SoloAvatarEvent {
        /**
         * requestId is the same constant for every instance, so all accessibility events reach
         * manageSoloError under one identifier.
         */
        override val requestId: String = ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The flag is written into a copy before manageSoloError runs, so currentState itself
            // is left unchanged.
            val state = currentState.copy(
                accessibilityPermissionsAreGranted = accessibilityPermissionsAreGranted
            )
            // A grant of false passes true as the error condition. The single option pairs
            // Strings.ENABLE with the caller's settings callback, which this class stores but
            // never invokes itself.
            return manageSoloError(state, !accessibilityPermissionsAreGranted, message, requestId, dismissAfter, listOf(
                ErrorNotificationOption(Strings.ENABLE, openAccessibilitySettingsFunction)
            ))
        }

        companion object {
            const val ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID = "ACCESSIBILITY_PERMISSIONS_GRANTED_REQUEST_ID"
        }
    }

    data class UsbAccessAvailabilityHasChanged(
        val message: String,
        val isUsbAccessAvailable: Boolean,
        val dismissAfter: Long = -1L
    ): SoloAvatarEvent {
        override val requestId: String = USB_ACCESS_AVAILABILITY_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val state = currentState.copy(
                isUsbAccessAvailable = isUsbAccessAvailable
            )
            // Unlike the accessibility event, no options list is passed here.
            return manageSoloError(state, !isUsbAccessAvailable, message, requestId, dismissAfter)
        }

        companion object {
            const val USB_ACCESS_AVAILABILITY_REQUEST_ID = "USB_ACCESS_AVAILABILITY_REQUEST_ID"
        }
    }

    /**
     * The default dismissAfter differs from the other events: 8.seconds.inWholeMilliseconds gives
     * 8000 rather than -1L.
     */
    data class BatteryLowLevelHasChanged(
        val message: String,
        val isBatteryLevelEnough: Boolean,
        val dismissAfter: Long = 8.seconds.inWholeMilliseconds,
    ) : SoloAvatarEvent {
        override val requestId: String = BATTERY_LOW_LEVEL_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val state = currentState.copy(
                isBatteryLevelEnough = isBatteryLevelEnough
            )
            return manageSoloError(state, !isBatteryLevelEnough, message, requestId, dismissAfter)
        }

        companion object {
            const val BATTERY_LOW_LEVEL_REQUEST_ID = "BATTERY_LOW_LEVEL_REQUEST_ID"
        }
    }
}
