package org.nortador.desktopapp.coresdk.usb

/**
 * Enum defining all USB operations with their command strings and timeouts.
 */
enum class UsbOperation(
    val command: String,
    val timeout: Int
) {
    /**
     * Get dongle specs including version information.
     */
    DONGLE_SPECS(UsbConstants.GET_DONGLE_VERSION_COMMAND, 1000),

    /**
     * Get remote control unit firmware version.
     */
    REMOTE_FIRMWARE_VERSION(UsbConstants.GET_RCU_FW_VERSION_COMMAND, 2500),

    /**
     * Get remote control unit hardware version.
     */
    REMOTE_HARDWARE_VERSION(UsbConstants.GET_RCU_HW_VERSION_COMMAND, 2500),

    /**
     * Get dongle MAC address.
     */
    DONGLE_MAC_ADDRESS(UsbConstants.GET_DONGLE_MAC_ADDRESS_COMMAND, 300),

    /**
     * Get remote control unit MAC address.
     */
    REMOTE_MAC_ADDRESS(UsbConstants.GET_RCU_MAC_ADDRESS_COMMAND, 2000),

    /**
     * Get battery level of remote control unit.
     */
    BATTERY_LEVEL(UsbConstants.GET_RCU_BATTERY_LEVEL_COMMAND, 3000)
}
