package org.nortador.desktopapp.coresdk.usb

import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion

/**
 * Parses raw USB response bytes into typed [UsbOperationResult] instances.
 * Handles a fixed protocol:
 *
 * **Header**: `0x5A 0x5A` (2 bytes)
 * **Body**: `opCode(1) + length(1) + payload`
 * **Termination**: `0x99` at the end
 *
 * Operation codes:
 * - `0xF1` — Dongle Specs (firmware: 1 byte, hardware: 2 bytes as `maj.min`)
 * - `0xF2` — Dongle MAC address (6 bytes, uppercase hex, colon-separated)
 * - `0xD1` — Remote firmware version (4 bytes, dot-separated)
 * - `0xD2` — Remote hardware version (2 bytes, dot-separated)
 * - `0xD3` — Battery level (1 byte, integer)
 * - `0xD6` — Remote MAC address (6 bytes, uppercase hex, colon-separated)
 */
internal class UsbResponseParser {
    companion object {
        private const val HEADER_BYTE: Int = 0x5A
        private const val TERMINATION_BYTE: Int = 0x99
        /**
         * Masks off sign extension so a byte such as 0xFF reads as 255, not -1; every header,
         * length and opcode comparison depends on this.
         */
        internal fun Byte.toPositiveInt() = toInt() and 0xFF
    }

    /**
     * Parse multiple responses from a raw byte array.
     *
     * Skips [UsbOperationResult.Error] results to keep only successful payloads.
     *
     * @param data Raw byte array possibly containing one or more framed responses.
     * @return List of parsed results (possibly empty).
     */
    fun parseMultiple(data: ByteArray): List<UsbOperationResult> {
        if (data.isEmpty()) return emptyList()
        val results = mutableListOf<UsbOperationResult>()
        var offset = 0

        while (offset < data.size) {
            val parseResult = parseAt(data, offset)
            // Header-not-found, truncated frames and some termination failures report 0 bytes
            // consumed. Stopping here means any bytes left after that point are dropped rather
            // than retried.
            if (parseResult.bytesConsumed == 0) break // Safety: avoid infinite loop
            // Error frames that consumed bytes are still skipped past, so one bad frame does not
            // hide the frames after it.
            if (parseResult.result !is UsbOperationResult.Error) {
                results.add(parseResult.result)
            }
            // Includes any bytes skipped before the header, so the next search starts right after
            // this frame.
            offset += parseResult.bytesConsumed
        }

        return results
    }

    /**
     * Parse a single response from a raw byte array.
     *
     * @param data Raw byte array containing a single framed response.
     * @return The parsed [UsbOperationResult]. On failure, returns an [UsbOperationResult.Error] case.
     */
    fun parse(data: ByteArray): UsbOperationResult = parseAt(data, 0).result

    /**
     * Parses a framed response starting at the given offset.
     *
     * @param data Raw byte array.
     * @param offset Starting position within the array.
     * @return [ParseResult] containing the parsed result and total bytes consumed.
     */
    @Suppress("ReturnCount")
    fun parseAt(data: ByteArray, offset: Int): ParseResult {
        // An empty buffer or an offset at or past the end is reported as Timeout with nothing
        // consumed.
        if (data.isEmpty() || offset >= data.size) {
            return ParseResult(UsbOperationResult.Error.Timeout, 0)
        }

        val headerOffset = findHeaderOffset(data, offset)
        if (headerOffset < 0) {
            return ParseResult(UsbOperationResult.Error.InvalidHeader, 0)
        }

        // Header, opcode and length bytes must all be present before indices +2 and +3 are read.
        if (data.size - headerOffset < 4) {
            return ParseResult(UsbOperationResult.Error.InvalidLength, 0)
        }

        val opCode = data[headerOffset + 2].toPositiveInt()
        val payloadLength = data[headerOffset + 3].toPositiveInt()

        // Each parser receives the header position, not the caller's offset, so payload bytes
        // start at +4.
        val result = when (opCode) {
            0xF2 -> parseDongleMacAddress(data, headerOffset, payloadLength)
            0xD1 -> parseRemoteFirmwareVersion(data, headerOffset, payloadLength)
            0xD2 -> parseRemoteHardwareVersion(data, headerOffset, payloadLength)
            0xD3 -> parseBatteryLevel(data, headerOffset, payloadLength)
            0xD6 -> parseRemoteMacAddress(data, headerOffset, payloadLength)
            0xF1 -> parseDongleSpecs(data, headerOffset, payloadLength)
            else -> ParseResult(
                UsbOperationResult.Error.UnknownOperation,
                calculateMessageLength(payloadLength)
            )
        }

        // Bytes before the header are counted as consumed. For example, with offset 0 and the
        // header at 3, an 11-byte MAC frame reports 14.
        val skippedBytes = headerOffset - offset
        return ParseResult(result.result, skippedBytes + result.bytesConsumed)
    }

    /**
     * Internal data class to track both the parsed result and bytes consumed during parsing.
     */
    internal data class ParseResult(
        val result: UsbOperationResult,
        val bytesConsumed: Int
    )

    /**
     * Finds the offset of the next valid header pair (0x5A 0x5A) starting from the given offset.
     */
    private fun findHeaderOffset(data: ByteArray, startOffset: Int): Int {
        /**
         * The loop stops one byte early so i + 1 stays in range. It returns -1 when no 0x5A 0x5A
         * pair exists.
         */
        for (i in startOffset until data.size - 1) {
            if (data[i].toPositiveInt() == HEADER_BYTE && data[i + 1].toPositiveInt() == HEADER_BYTE) {
                return i
            }
        }
        return -1
    }

    /**
     * Calculates the total expected message length from the payload length.
     */
    private fun calculateMessageLength(payloadLength: Int): Int {
        // For example, a 6-byte MAC payload gives 4 + 6 + 1 = 11. Unknown opcodes are skipped by
        // this declared length.
        return 4 + payloadLength + 1  // header (2) + opCode (1) + length (1) + payload + termination (1)
    }

    /**
     * Validates that the message has a termination byte at the expected position.
     */
    private fun hasValidTermination(data: ByteArray, offset: Int, messageLength: Int): Boolean {
        // The size check runs first so the termination index is always in range.
        return data.size >= offset + messageLength &&
                data[offset + messageLength - 1].toPositiveInt() == TERMINATION_BYTE
    }

    // ---- Individual parsers ----

    private fun parseDongleSpecs(data: ByteArray, offset: Int, payloadLength: Int): ParseResult {
        val expectedLength = 8
        val expectedPayloadLength = 3
        if (payloadLength != expectedPayloadLength) {
            // When the declared length is wrong, the fixed frame size is consumed, not the
            // declared length.
            return ParseResult(UsbOperationResult.Error.InvalidLength, expectedLength)
        }
        if (data.size < offset + expectedLength) {
            // A truncated frame consumes nothing, which ends parseMultiple.
            return ParseResult(UsbOperationResult.Error.InvalidLength, 0)
        }
        if (!hasValidTermination(data, offset, expectedLength)) {
            return ParseResult(UsbOperationResult.Error.InvalidTermination, expectedLength)
        }

        val firmwareVersion = data[offset + 4].toPositiveInt().toString()
        val hardwareVersion = "${data[offset + 5].toPositiveInt()}.${data[offset + 6].toPositiveInt()}"

        return ParseResult(
            UsbOperationResult.DongleSpecs(
                DeviceSpecs(
                    hardwareVersion = HardwareVersion(hardwareVersion),
                    firmwareVersion = FirmwareVersion(firmwareVersion),
                    batteryLevel = null
                )
            ),
            expectedLength
        )
    }

    private fun parseRemoteFirmwareVersion(data: ByteArray, offset: Int, payloadLength: Int): ParseResult {
        val expectedLength = 9
        val expectedPayloadLength = 4
        if (payloadLength != expectedPayloadLength) {
            return ParseResult(UsbOperationResult.Error.InvalidLength, expectedLength)
        }
        if (data.size < offset + expectedLength) {
            return ParseResult(UsbOperationResult.Error.InvalidLength, 0)
        }
        if (!hasValidTermination(data, offset, expectedLength)) {
            return ParseResult(UsbOperationResult.Error.InvalidTermination, expectedLength)
        }

        val version =
            "${data[offset + 4].toPositiveInt()}.${data[offset + 5].toPositiveInt()}.${data[offset + 6].toPositiveInt()}.${
                data[offset + 7].toPositiveInt()
            }"
        return ParseResult(UsbOperationResult.RemoteFirmwareVersion(version), expectedLength)
    }

    private fun parseRemoteHardwareVersion(data: ByteArray, offset: Int, payloadLength: Int): ParseResult {
        val expectedPayloadLength = 2
        val standardLength = 7
        // Legacy length is 4 header/opcode/length bytes plus the 2 payload bytes.
        val legacyLength = 6 // No termination byte if missing
        if (payloadLength != expectedPayloadLength) {
            return ParseResult(UsbOperationResult.Error.InvalidLength, standardLength)
        }

        val hasEnoughBytesForStandard = data.size >= offset + standardLength
        val hasEnoughBytesForLegacy = data.size >= offset + legacyLength

        val isValidStandard = hasEnoughBytesForStandard && hasValidTermination(data, offset, standardLength)

        // The termination byte may be missing; such a frame is accepted with the legacy length.
        if (!hasEnoughBytesForStandard && !hasEnoughBytesForLegacy) {
            return ParseResult(UsbOperationResult.Error.InvalidLength, 0)
        }

        // If a seventh byte exists but is not 0x99, the frame is rejected with 0 consumed. The
        // legacy form is therefore only accepted when the frame ends the buffer.
        if (hasEnoughBytesForStandard && !isValidStandard) {
            return ParseResult(UsbOperationResult.Error.InvalidTermination, 0)
        }

        val version =
            "${data[offset + 4].toPositiveInt()}.${data[offset + 5].toPositiveInt()}"
        // Either length is accepted here. When the buffer holds only the legacy length, no
        // termination check is done.
        val consumedLength = if (isValidStandard) standardLength else legacyLength
        return ParseResult(UsbOperationResult.RemoteHardwareVersion(version), consumedLength)
    }

    private fun parseDongleMacAddress(data: ByteArray, offset: Int, payloadLength: Int): ParseResult =
        parseMacAddress(data, offset, payloadLength) { mac ->
            UsbOperationResult.DongleMacAddress(mac)
        }

    private fun parseRemoteMacAddress(data: ByteArray, offset: Int, payloadLength: Int): ParseResult =
        parseMacAddress(data, offset, payloadLength) { mac ->
            UsbOperationResult.RemoteMacAddress(mac)
        }

    /**
     * Shared MAC address parser for dongle and remote responses.
     *
     * The MAC address occupies 6 bytes starting at offset + 4, formatted as uppercase hex pairs separated by colons.
     */
    private fun parseMacAddress(
        data: ByteArray,
        offset: Int,
        payloadLength: Int,
        createResult: (String) -> UsbOperationResult
    ): ParseResult {
        val expectedLength = 11
        val expectedPayloadLength = 6
        if (payloadLength != expectedPayloadLength) {
            return ParseResult(UsbOperationResult.Error.InvalidLength, expectedLength)
        }
        if (data.size < offset + expectedLength) {
            return ParseResult(UsbOperationResult.Error.InvalidLength, 0)
        }
        if (!hasValidTermination(data, offset, expectedLength)) {
            return ParseResult(UsbOperationResult.Error.InvalidTermination, expectedLength)
        }

        val mac = buildString {
            // Payload occupies indices 4 to 9, and index 10 is the termination byte. For example,
            // bytes 0x0A 0x1B … give "0A:1B:…".
            for (i in 4 until 10) {
                if (i > 4) append(":")
                @OptIn(ExperimentalStdlibApi::class)
                append(data[offset + i].toHexString(HexFormat.UpperCase))
            }
        }
        return ParseResult(createResult(mac), expectedLength)
    }

    private fun parseBatteryLevel(data: ByteArray, offset: Int, payloadLength: Int): ParseResult {
        val expectedLength = 6
        val expectedPayloadLength = 1
        if (payloadLength != expectedPayloadLength) {
            return ParseResult(UsbOperationResult.Error.InvalidLength, expectedLength)
        }
        if (data.size < offset + expectedLength) {
            return ParseResult(UsbOperationResult.Error.InvalidLength, 0)
        }
        if (!hasValidTermination(data, offset, expectedLength)) {
            return ParseResult(UsbOperationResult.Error.InvalidTermination, expectedLength)
        }

        // The raw byte is passed on as 0 to 255 with no range check.
        return ParseResult(UsbOperationResult.BatteryLevel(data[offset + 4].toPositiveInt()), expectedLength)
    }
}
