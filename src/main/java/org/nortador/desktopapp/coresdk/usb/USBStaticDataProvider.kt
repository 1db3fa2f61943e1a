/*
 * Gives specs and MAC addresses for the dongle and the remote; every getter may return null.
 */
package org.nortador.desktopapp.coresdk.usb

import org.nortador.desktopapp.service.rcu.DeviceSpecs

interface USBStaticDataProvider {
    fun dongleSpecs(): DeviceSpecs?
    fun remoteSpecs(): DeviceSpecs?
    fun dongleMacAddress(): String?
    fun remoteMacAddress(): String?
}
