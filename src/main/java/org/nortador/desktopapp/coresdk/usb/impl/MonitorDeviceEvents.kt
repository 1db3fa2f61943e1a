/*
 * Turns the USB library's connect and disconnect callbacks into channel events, flagged true for
 * connect and false for disconnect, until the channel closes.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import net.codecrete.usb.Usb

internal suspend fun ProducerScope<USBProviderImpl.USBMonitoringEvent>.monitorDeviceEvents() {
    Usb.setOnDeviceConnected { device ->
        trySendBlocking(
            USBProviderImpl.USBMonitoringEvent(
                device,
                true,
            )
        )
    }

    Usb.setOnDeviceDisconnected { device ->
        trySendBlocking(
            USBProviderImpl.USBMonitoringEvent(
                device,
                false,
            )
        )
    }

    // Keeps the producer suspended; on close, no-op handlers replace both callbacks so neither
    // sends into the closed channel.
    awaitClose {
        Usb.setOnDeviceConnected { }
        Usb.setOnDeviceDisconnected { }
    }
}
