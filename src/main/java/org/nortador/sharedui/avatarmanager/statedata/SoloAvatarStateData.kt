/*
 * Holds the solo avatar's base state along with its environment status fields; the toolbar and all
 * other Boolean flags default to true.
 */
package org.nortador.sharedui.avatarmanager.statedata

data class SoloAvatarStateData(
    override val baseAvatarStateData: BaseAvatarStateData,
    val isToolbarVisible: Boolean = true,
    val isDongleConnected: Boolean = true,
    val isWifiConnectionErrorStatus: WifiConnectionErrorStatus = WifiConnectionErrorStatus.NoError,
    val isUserLoggedIn: Boolean = true,
    val isBrowserExtensionDetected: Boolean = true,
    val accessibilityPermissionsAreGranted: Boolean = true,
    val isUsbAccessAvailable: Boolean = true,
    val webServerStatus: WebServerStatus = WebServerStatus.Started,
    val microphonePermissionsAreGranted: Boolean = true,
    val microphoneIsConnected: Boolean = true,
    val isUserSubscriptionValid: Boolean = true,
    val isBatteryLevelEnough: Boolean = true,
) : AvatarStateData {
    /**
     * Replaces only the base state and keeps every solo field, so code that sees just
     * AvatarStateData can update the base part.
     */
    override fun copyFor(baseAvatarStateData: BaseAvatarStateData): AvatarStateData =
        copy(baseAvatarStateData = baseAvatarStateData)
}
