package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.storage.DeviceDataDao

/**
 * Koin definition that resolves all six collaborators from the container when it runs. Each one
 * must be registered, or creating USBProviderImpl fails.
 */
internal val UsbProviderImplDefinition: Definition<USBProviderImpl> = {
    val peerIdProvider: PeerIdProvider = get<PeerIdProvider>()
    val deviceDataDao: DeviceDataDao = get<DeviceDataDao>()
    val usbDriverInstaller: USBDriverInstaller = get<USBDriverInstaller>()
    val nortadorDeviceRegistry: NortadorDeviceRegistry = get<NortadorDeviceRegistry>()
    USBProviderImpl(
        peerIdProvider,
        deviceDataDao,
        usbDriverInstaller,
        nortadorDeviceRegistry,
        get(),
        get()
    )
}
