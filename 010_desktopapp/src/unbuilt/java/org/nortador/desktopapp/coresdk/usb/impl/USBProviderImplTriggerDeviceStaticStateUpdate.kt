/*
 * Runs before(), then calls updateDeviceStaticState(true) up to seven times (0..6). It waits two
 * minutes after each failure and stops on success or when device is null.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.minutes

internal suspend fun USBProviderImpl.triggerDeviceStaticStateUpdate(before: suspend () -> Unit) {
    before()

    (0..6)
        .takeWhile {
            device.get() != null &&
                !_usbRemoteInfoProvider.updateDeviceStaticState(true) &&
                // wait 2 mins for each failed attempt
                run { delay(2.minutes); true }
        }
}
