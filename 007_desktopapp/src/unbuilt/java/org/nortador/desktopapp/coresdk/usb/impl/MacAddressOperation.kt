/*
 * Sends the command string as bytes to a USB device, waits up to timeout for a reply, and formats
 * six reply bytes as an uppercase, colon-separated hex address.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import net.codecrete.usb.UsbDevice

private class MacAddressOperation(
    private val command: String,
    private val timeout: Int,
    private val provider: USBProviderImpl,
    private val element: String,
) : (UsbDevice) -> String? {
    override fun invoke(device: UsbDevice): String? {
        device.transferOut(0x05, command.toByteArray())
        // A failed or timed-out read becomes an empty array, so it takes the short-reply branch
        // below, which logs an error naming element and returns null.
        return kotlin.runCatching {
            device.transferIn(0x04, timeout)
        }.getOrDefault(byteArrayOf()).let {
            if (it.size >= 11) {
                @OptIn(ExperimentalStdlibApi::class)
                with(HexFormat.UpperCase) {
                    // Bytes 4..9 of the response hold the MAC address
                    "${it[4].toHexString(this)}:${it[5].toHexString(this)}:${it[6].toHexString(this)}" +
                            ":${it[7].toHexString(this)}:${it[8].toHexString(this)}:${it[9].toHexString(this)}"
                }
            } else {
                provider.logger.error(MacAddressErrorMessage(element))
                null
            }
        }
    }
}
