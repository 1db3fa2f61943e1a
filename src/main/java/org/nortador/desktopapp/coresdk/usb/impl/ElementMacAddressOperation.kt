/*
 * Sends the command bytes on endpoint 5, reads one reply from endpoint 4 with timeout 200, and
 * formats part of that reply as a MAC address. Any throwable from the read turns into an empty
 * reply, while an exception from the write propagates. A reply shorter than 11 bytes logs a
 * timeout message for the element through the provider's logger, and the method then returns null.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import net.codecrete.usb.UsbDevice

internal class ElementMacAddressOperation(
    private val command: String,
    private val provider: USBProviderImpl,
    private val element: String
) : (UsbDevice) -> String? {
    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(it: UsbDevice): String? {
        it.transferOut(5, command.toByteArray())

        // a failed or timed-out read is treated as empty data
        val data = try {
            it.transferIn(4, 200)
        } catch (e: Throwable) {
            byteArrayOf()
        }

        // Bytes 4 to 9 become uppercase hex pairs, so bytes 0A 1B 2C 3D 4E 5F give
        // 0A:1B:2C:3D:4E:5F.
        return if (data.size >= 11) {
            "${data[4].toHexString(HexFormat.UpperCase)}:${data[5].toHexString(HexFormat.UpperCase)}:${
                data[6].toHexString(
                    HexFormat.UpperCase
                )
            }:" +
                    "${data[7].toHexString(HexFormat.UpperCase)}:${data[8].toHexString(HexFormat.UpperCase)}:${
                        data[9].toHexString(
                            HexFormat.UpperCase
                        )
                    }"
        } else {
            provider.logger.error(ElementMacAddressTimeoutMessage(element))
            null
        }
    }
}
