/*
 * Koin definition choosing the USB driver installer by host OS: Windows gets one built from the
 * datadir property, others get the default.
 */
package org.nortador.desktopapp

import java.nio.file.Paths
import kotlin.io.path.absolutePathString
import org.koin.core.definition.Definition
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.WindowsUSBDriverInstaller
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS

internal val UsbDriverInstallerDefinition: Definition<USBDriverInstaller> = {
    when (HostOS.hostOs) {
        // Arguments are the absolute path of the logs folder under datadir, then datadir itself;
        // the datadir Koin property must be set.
        OS.Windows -> WindowsUSBDriverInstaller(Paths.get(getProperty<String>("datadir"), "logs").absolutePathString(), Paths.get(getProperty<String>("datadir")).absolutePathString())
        else -> DefaultUSBDriverInstaller()
    }
}
