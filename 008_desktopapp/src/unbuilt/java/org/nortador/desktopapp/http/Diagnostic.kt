/*
 * Serializable snapshot of eight yes/no checks covering connectivity, attached hardware, the
 * user's login and subscription, OS permissions and the web server.
 */
package org.nortador.desktopapp.http

import kotlinx.serialization.Serializable

@Serializable
data class Diagnostic(
    val isCloudConnected: Boolean,
    val isBrowserConnected: Boolean,
    val isUsbDongleAttached: Boolean,
    val isUserLoggedIn: Boolean,
    val isUserSubscriptionValid: Boolean,
    val areAccessibilityPermissionsEnabled: Boolean,
    val areMicrophonePermissionsEnabled: Boolean,
    val isWebServerStarted: Boolean,
)
