package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun USBProviderImpl.triggerDeviceStaticStateUpdate(before: suspend () -> Unit) {
    before()
    // Each attempt checks the device, then updates; success ends the retries.
    for (attempt in 0..1) {
        if (device.get() == null) break
        if (_usbRemoteInfoProvider.updateDeviceStaticState(false)) break

        // Wait 5 seconds for each failed update
        delay(5.seconds)
    }
}
