/*
 * Bundles status flags for cloud, browser, dongle, login, subscription, permissions and web server
 * with user identity into one serializable snapshot.
 */
package org.nortador.desktopapp.http

import kotlinx.serialization.Serializable

/**
 * userSub and organization may be null, but userEmail must always hold a string.
 */
@Serializable
data class Diagnostic(
    val isCloudConnected: Boolean,
    val isBrowserConnected: Boolean,
    val isUsbDongleAttached: Boolean,
    val isUserLoggedIn: Boolean,
    val isUserSubscriptionValid: Boolean,
    val userSub: String?,
    val userEmail: String,
    val organization: String?,
    val areAccessibilityPermissionsEnabled: Boolean,
    val areMicrophonePermissionsEnabled: Boolean,
    val isWebServerStarted: Boolean,
)
