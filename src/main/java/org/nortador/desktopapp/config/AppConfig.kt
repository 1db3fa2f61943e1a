package org.nortador.desktopapp.config

import org.nortador.desktopapp.storage.ProductType

/**
 * Immutable settings for the whole app; since it is a data class, a changed value means building a
 * new instance with copy(), and equality covers every field. Only defaultProductType and
 * defaultPeerId may be null. The Long periods and delays carry no unit in their type, except the
 * firmware check period, which the field comment gives in hours.
 */
data class AppConfig(
	// Application
	val appEnv: AppEnvironment,
	val appName: String,
	val appNameForBackend: String,
	val appFatBinary: Boolean,
	val appDisplayName: String,
	val appVersion: String,
	val appRepositoryUrl: String,
	val dongleFirmwareVersionUrl: String,
	val rcuFirmwareVersionUrl: String,
	val appVendor: String,
	val allowSwitch: Boolean,
	val defaultProductType: ProductType?,
	val defaultPeerId: String?,
	val deviceName: String,
	// OAuth
	val authScopes: String,
	val authWorkerSchedule: Int,
	val authRedirectUrl: String,
	val authLogoutRedirectUrl: String,
	// Server
	val serverHost: String,
	val serverPort: Int,
	val serverPingPeriod: Long,
	val serverTimeout: Long,
	val clientTimeout: Long,
	// Start the app without an attached keyboard or USB device
	val startWithoutKeyboardOrUsb: Boolean,
	val chromeExtensionDownloadPage: String,
	val keyboardRobotPressedTime: Long,
	// Interval between two consecutive key presses
	val intervalBetweenConsecutiveKeyPresses: Long,
	val shortcut1Url: String,
	val shortcut2Url: String,
	val shortcut4Url: String,
	val userGestureDelayWhenRCU: Long,
	val helpUrl: String,
	val exploreUrl: String,
	val chatDebugToolsEnabled: Boolean,
	// update app version check properties
	val enableUpdateChecks: Boolean,
	val enableFirmwareUpdateChecks: Boolean,
	// Time period to check for updates
	val checkForUpdatesPeriod: Long,
	// Time period to check for firmware updates in hours
	val checkForFirmwareUpdatesHoursPeriod: Long,
	val updateRestartDelay: Long,
	val updatesNotificationEnabled: Boolean,
	val updatesNotificationPeriod: Long,
	val updatesForcedApplyEnabled: Boolean,
	val updatesForcedApplyRetryPeriod: Long,
	// If true, load the shortcuts from the cloud
	val shortcutsFromCloudEnabled: Boolean,
	// Remote battery level (percent) below which the battery counts as low
	val lowBatteryLevel: Int,
	val isRemoteConfigEnabled: Boolean,
	// Vendor and product IDs of the USB devices
	val nemoUsbDeviceVendorId: String,
	val nemoUsbDeviceProductId: String,
	val soloOldUSbDeviceVendorId: String,
	val soloUsbDeviceVendorId: String,
	val soloOldUsbDeviceProductId: String,
	val soloUsbDeviceProductId: String,
)
