/*
 * Runs before once, then tries setDeviceStaticState up to seven times, waiting two minutes after
 * each failed try.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.minutes

private suspend inline fun USBProviderImpl.triggerDeviceStaticStateUpdate(before: suspend () -> Unit = {}) {
    before()
    // take while condition is not satisfied
    for (attempt in 0..6) { if (setDeviceStaticState()) break; delay(2.minutes) }
}
