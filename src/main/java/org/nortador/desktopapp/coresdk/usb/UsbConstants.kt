package org.nortador.desktopapp.coresdk.usb

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Constants for USB communication with the dongle.
 */
object UsbConstants {
    /**
     * Application interface number for the dongle.
     */
    const val APP_INTERFACE = 4

    /**
     * IN endpoint for receiving data from the dongle.
     */
    const val IN_ENDPOINT = 4

    /**
     * OUT endpoint for sending commands to the dongle.
     */
    const val OUT_ENDPOINT = 5

    /**
     * HID interface of the Solo dongle that sends the remote's vendor key reports.
     */
    const val HID_VENDOR_INTERFACE = 3

    /**
     * Buzz ON command string.
     */
    const val BUZZ_ON_COMMAND = "BuzzONcmd"

    // Command strings

    /**
     * No operation command.
     */
    const val NO_OP_COMMAND = "noop"

    /**
     * Get dongle version command.
     */
    const val GET_DONGLE_VERSION_COMMAND = "VERcmd"

    /**
     * Get remote firmware version command.
     */
    const val GET_RCU_FW_VERSION_COMMAND = "RCUFWVERcmd"

    /**
     * Get remote hardware version command.
     */
    const val GET_RCU_HW_VERSION_COMMAND = "RCUHWVERcmd"

    /**
     * Get dongle MAC address command.
     */
    const val GET_DONGLE_MAC_ADDRESS_COMMAND = "MACcmd"

    /**
     * Get remote MAC address command.
     */
    const val GET_RCU_MAC_ADDRESS_COMMAND = "RCUMACcmd"

    /**
     * Get remote battery level command.
     */
    const val GET_RCU_BATTERY_LEVEL_COMMAND = "RCUBLcmd"

    // Response opcodes

    /**
     * Response opcode for dongle specs response.
     */
    const val DONGLE_SPECS_RESPONSE_OPCODE: Int = 0xF1

    /**
     * Response opcode for RCU firmware version response.
     */
    const val REMOTE_FIRMWARE_VERSION_RESPONSE_OPCODE: Int = 0xD1

    /**
     * Response opcode for RCU hardware version response.
     */
    const val REMOTE_HARDWARE_VERSION_RESPONSE_OPCODE: Int = 0xD2

    /**
     * Response opcode for dongle MAC address response.
     */
    const val DONGLE_MAC_ADDRESS_RESPONSE_OPCODE: Int = 0xF2

    /**
     * Response opcode for RCU MAC address response.
     */
    const val REMOTE_MAC_ADDRESS_RESPONSE_OPCODE: Int = 0xD6

    /**
     * Response opcode for RCU battery level response.
     */
    const val BATTERY_LEVEL_RESPONSE_OPCODE: Int = 0xD3

    // Initial delays for RCU information updates and hooks

    val RCU_INITIAL_INFORMATION_UPDATE_DELAY: Duration = 5.seconds

    /**
     * Initial firmware hook delay of 20 s, 15 s more than the 5 s information-update delay and
     * well above the 2500 ms timeout of REMOTE_FIRMWARE_VERSION.
     */
    val RCU_INITIAL_FIRMWARE_HOOK_DELAY: Duration = 20.seconds

    /**
     * Initial battery hook delay; at 120 s it is the longest of the three staggered delays (5 s,
     * 20 s, 120 s), far above the 3000 ms BATTERY_LEVEL timeout.
     */
    val RCU_INITIAL_BATTERY_HOOK_DELAY: Duration = 120.seconds
}
