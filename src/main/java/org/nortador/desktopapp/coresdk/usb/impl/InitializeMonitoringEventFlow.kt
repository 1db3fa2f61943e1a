/*
 * Turns the library's global USB connect and disconnect callbacks into a producer channel, sending
 * each device with true for connected and false for disconnected. While the channel is full,
 * trySendBlocking blocks the callback thread. When the producer closes, both callbacks are
 * cleared.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking

import net.codecrete.usb.Usb

internal suspend fun ProducerScope<USBProviderImpl.USBMonitoringEvent>.collectMonitoringEvents() {
    Usb.setOnDeviceConnected {
        trySendBlocking(USBProviderImpl.USBMonitoringEvent(it, true))
    }
    Usb.setOnDeviceDisconnected {
        trySendBlocking(USBProviderImpl.USBMonitoringEvent(it, false))
    }
    awaitClose {
        Usb.setOnDeviceConnected(null)
        Usb.setOnDeviceDisconnected(null)
    }
}
