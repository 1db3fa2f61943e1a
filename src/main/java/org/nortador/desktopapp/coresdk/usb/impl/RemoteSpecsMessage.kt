/*
 * Formats both versions as one line, e.g. "2" and "1.4" give "Remote specs 2 - 1.4".
 */
package org.nortador.desktopapp.coresdk.usb.impl

private class RemoteSpecsMessage(
    private val hardwareVersion: String,
    private val firmwareVersion: String,
) : () -> String? {
    override fun invoke() =
        "Remote specs $hardwareVersion - $firmwareVersion"
}
