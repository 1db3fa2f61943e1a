package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun USBProviderImpl.triggerDeviceStaticStateUpdate(before: suspend () -> Unit) {
    before()
    // Both null checks run first, then both updates run back-to-back.
    val failedAttempts = (0..1).takeWhile { device.get() != null }
        .filter { !_usbRemoteInfoProvider.updateDeviceStaticState(false) }

    // Waits come after all attempts: two failures wait 10 seconds.
    failedAttempts.forEach { _ ->
        // Wait 5 seconds for each failed update
        delay(5.seconds)
    }
}
