package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import org.nortador.desktopapp.coresdk.usb.UsbConstants

/**
 * Suspends for the fixed RCU initial-information delay without blocking a thread.
 */
private suspend fun waitForRcuInitialInformationUpdate() {
    delay(UsbConstants.RCU_INITIAL_INFORMATION_UPDATE_DELAY)
}
