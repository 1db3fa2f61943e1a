package org.nortador.desktopapp.view.javafx.adapters

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase

/**
 * On Linux the USB device nodes must be readable and writable by the user; other hosts need no grant.
 */
class ObserveUsbAccessUseCaseImpl(
    hostOs: OS = HostOS.hostOs,
    usbDevicesDirectory: File = File("/dev/bus/usb"),
) : ObserveUsbAccessUseCase {
    override val isUsbAccessAvailable: StateFlow<Boolean> = MutableStateFlow(
        hostOs != OS.Linux || usbDevicesDirectory.walk().filter { !it.isDirectory }.all { it.canRead() && it.canWrite() }
    ).asStateFlow()
}
