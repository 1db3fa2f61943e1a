@file:JvmName("ErrorViewStateKt")

package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.Outage
import org.nortador.sharedui.viewmodels.usecases.TrayIconState
import org.nortador.sharedui.viewmodels.usecases.Warning

/**
 * Extension function to map [ErrorViewState] to [TrayIconState].
 *
 * The mapping logic:
 * - If any of the critical system checks fail (connectivity, authentication, hardware, permissions),
 *   the state is considered an [Outage].
 * - If all critical checks pass, but any are considered a concern (e.g., low battery,
 *   missing browser extension), the state is a [Warning].
 * - If everything is perfect, the state is [Normal].
 */
fun ErrorViewState.toTrayIconState(): TrayIconState {
    // Critical failures that trigger a full "Outage" state
    val hasCriticalFailure = !isWifiConnected ||
            !isDongleConnected ||
            !tryToLogin ||
            !hasValidLicense ||
            !hasAccessibilityPermission ||
            !isUsbAccessAvailable ||
            webServerStatus != WebServerStatus.Started ||
            !hasRecordPermissions

    // Critical checks are tested first, so an outage hides any warning. For example, no Wi-Fi plus
    // a low battery yields Outage, not Warning.
    if (hasCriticalFailure) return Outage

    // Non-critical issues that trigger a "Warning" state
    val hasWarnings = !isRCUBatteryLevelOk ||
            !isBrowserExtensionConnected

    if (hasWarnings) return Warning

    // Reached only when every critical check and every warning check passes.
    return Normal
}
