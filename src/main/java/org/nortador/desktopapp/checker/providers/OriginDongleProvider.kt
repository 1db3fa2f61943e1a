/*
 * Gathers dongle diagnostics: the connection flag comes from the connection-state use case, while
 * the MAC address and the firmware and hardware versions come from the USB remote info provider,
 * and all of them are packed into one DongleData.
 */
package org.nortador.desktopapp.checker.providers

import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.diagnostics.checkers.DongleData
import org.nortador.diagnostics.checkers.DongleProvider
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

class OriginDongleProvider(
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val remoteInfo: USBRemoteInfoProvider
) : DongleProvider {
    override suspend fun provide(): DongleData {
        val status = observeDongleConnectionStateUseCase.isDongleConnected
        val macAddress = remoteInfo.getDongleMacAddress()
        // Each version comes from its own getDongleSpecs call, and a null spec or version object
        // yields a null version rather than an error.
        val firmwareVersion = remoteInfo.getDongleSpecs()?.firmwareVersion?.version
        val hardwareVersion = remoteInfo.getDongleSpecs()?.hardwareVersion?.version
        // The connection state is read only after the specs have been queried
        return DongleData(status.value, macAddress, firmwareVersion, hardwareVersion)
    }
}
