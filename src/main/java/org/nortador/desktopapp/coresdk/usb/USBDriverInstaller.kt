/*
 * Declares a suspendable install hook whose default implementation does nothing.
 */
package org.nortador.desktopapp.coresdk.usb

interface USBDriverInstaller {
    /**
     * The default body returns immediately without ever calling isClaimable.
     */
    suspend fun install(isClaimable: suspend () -> Boolean) {}
}
