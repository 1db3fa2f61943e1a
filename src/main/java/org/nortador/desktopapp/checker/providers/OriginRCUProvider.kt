/*
 * Reports the remote control's firmware and hardware versions by querying the USB remote info
 * provider's specs and wrapping them in RCUData.
 */
package org.nortador.desktopapp.checker.providers

import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.diagnostics.checkers.RCUData
import org.nortador.diagnostics.checkers.RCUProvider

class OriginRCUProvider(
    private val remoteInfo: USBRemoteInfoProvider
) : RCUProvider {
    override suspend fun provide(): RCUData {
        // Missing specs give null versions instead of an exception.
        val firmwareVersion = remoteInfo.getRemoteSpecs()?.firmwareVersion?.version
        val hardwareVersion = remoteInfo.getRemoteSpecs()?.hardwareVersion?.version
        return RCUData(firmwareVersion, hardwareVersion)
    }
}
