/*
 * Sets the shared Ref.BooleanRef to true when invoked and ignores the device, and nothing here
 * resets the flag.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlin.jvm.internal.Ref
import net.codecrete.usb.UsbDevice

internal class InterfaceClaimableMarker(private val claimable: Ref.BooleanRef) : (UsbDevice) -> Unit {
    override fun invoke(it: UsbDevice) {
        claimable.element = true
    }
}
