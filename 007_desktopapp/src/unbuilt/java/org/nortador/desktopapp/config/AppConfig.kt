/*
 * Holds the desktop app's settings as one immutable value: environment and identity strings,
 * sign-in scopes and redirects, server host, port and timings, keyboard timing, shortcut and help
 * links, update and firmware-check switches, a low-battery threshold, and USB vendor and product
 * IDs. As a Kotlin data class, it compares by value and offers copy to derive a changed
 * configuration.
 */
package org.nortador.desktopapp.config

import org.nortador.desktopapp.storage.ProductType

/**
 * Only defaultProductType and defaultPeerId are nullable, so every other property must be given a
 * value when an instance is built.
 */
data class AppConfig(
    val appEnv: AppEnvironment,
    val appName: String,
    val appDisplayName: String,
    val appVersion: String,
    val appRepositoryUrl: String,
    val appVendor: String,
    val allowSwitch: Boolean,
    val defaultProductType: ProductType?,
    val defaultPeerId: String?,
    val deviceName: String,
    val authScopes: String,
    val authWorkerSchedule: Int,
    val authRedirectUrl: String,
    val authLogoutRedirectUrl: String,
    val serverHost: String,
    val serverPort: Int,
    val serverPingPeriod: Long,
    val serverTimeout: Long,
    val clientTimeout: Long,
    val startWithoutKeyboardOrUsb: Boolean,
    val chromeExtensionDownloadPage: String,
    val keyboardRobotPressedTime: Long,
    val intervalBetweenConsecutiveKeyPresses: Long,
    val shortcut1Url: String,
    val shortcut2Url: String,
    val shortcut4Url: String,
    val userGestureDelayWhenRCU: Long,
    val helpUrl: String,
    val exploreUrl: String,
    val chatDebugToolsEnabled: Boolean,
    val enableUpdateChecks: Boolean,
    val checkForUpdatesPeriod: Long,
    val updatesNotificationEnabled: Boolean,
    val updatesForcedApplyEnabled: Boolean,
    val updateRestartDelay: Long,
    val enableFirmwareUpdateChecks: Boolean,
    val checkForFirmwareUpdatesHoursPeriod: Long,
    val shortcutsFromCloudEnabled: Boolean,
    val lowBatteryLevel: Int,
    val nemoUsbDeviceVendorId: String,
    val nemoUsbDeviceProductId: String,
    val soloOldUSbDeviceVendorId: String,
    val soloUsbDeviceVendorId: String,
    val soloOldUsbDeviceProductId: String,
    val soloUsbDeviceProductId: String,
)
