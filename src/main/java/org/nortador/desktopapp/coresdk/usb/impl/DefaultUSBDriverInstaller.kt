/*
 * Installs USB drivers by passing the claimability check straight to the interface's default
 * install behaviour.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller

class DefaultUSBDriverInstaller : USBDriverInstaller {
    override suspend fun install(isClaimable: suspend () -> Boolean) {
        super.install(isClaimable)
    }
}
