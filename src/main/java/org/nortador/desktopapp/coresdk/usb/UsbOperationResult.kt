package org.nortador.desktopapp.coresdk.usb

import org.nortador.desktopapp.service.rcu.DeviceSpecs

/**
 * Sealed interface representing the result of USB operations.
 * This provides a type-safe way to handle success cases and errors.
 */
sealed interface UsbOperationResult {
    /**
     * Successfully retrieved dongle specs from the dongle.
     */
    data class DongleSpecs(
        val specs: DeviceSpecs
    ) : UsbOperationResult

    /**
     * Successfully retrieved remote firmware version.
     */
    data class RemoteFirmwareVersion(
        val version: String
    ) : UsbOperationResult

    /**
     * Successfully retrieved remote hardware version.
     */
    data class RemoteHardwareVersion(
        val version: String
    ) : UsbOperationResult

    /**
     * Successfully retrieved dongle MAC address.
     */
    data class DongleMacAddress(
        val mac: String
    ) : UsbOperationResult

    /**
     * Successfully retrieved remote MAC address.
     */
    data class RemoteMacAddress(
        val mac: String
    ) : UsbOperationResult

    /**
     * Successfully retrieved battery level.
     */
    data class BatteryLevel(
        val level: Int
    ) : UsbOperationResult

    /**
     * Error occurred during USB operation.
     */
    sealed interface Error : UsbOperationResult {
        /**
         * Invalid response header received.
         */
        data object InvalidHeader : Error

        /**
         * Invalid response termination received.
         */
        data object InvalidTermination : Error

        /**
         * Invalid response length received.
         */
        data object InvalidLength : Error

        /**
         * Unknown or unsupported operation.
         */
        data object UnknownOperation : Error

        /**
         * Timeout while waiting for response.
         */
        data object Timeout : Error

        /**
         * Error while parsing response data.
         */
        data class ParseError(
            val message: String
        ) : Error
    }
}
