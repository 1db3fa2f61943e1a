package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus

/**
 * What works and what does not; each false flag is a problem shown to the user.
 */
data class ErrorViewState(
    val isWifiConnected: Boolean,
    val isDongleConnected: Boolean,
    val tryToLogin: Boolean,
    val hasValidLicense: Boolean,
    val isRCUBatteryLevelOk: Boolean,
    val hasAccessibilityPermission: Boolean,
    val isUsbAccessAvailable: Boolean,
    val webServerStatus: WebServerStatus,
    val isBrowserExtensionConnected: Boolean,
    val hasRecordPermissions: Boolean,
)
