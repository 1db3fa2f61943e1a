/*
 * Picks the USB driver installer by host OS: Windows gets one built from paths under the datadir
 * property, and every other OS gets the argument-free default.
 */
package org.nortador.desktopapp

import java.nio.file.Paths
import kotlin.io.path.absolutePathString
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.WindowsUSBDriverInstaller
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS

internal object USBDriverInstallerFactory : (Scope, ParametersHolder) -> USBDriverInstaller {
    override fun invoke(scope: Scope, parameters: ParametersHolder): USBDriverInstaller {
        return when (HostOS.hostOs) {
            // Both paths are made absolute, so a relative datadir "data" under working directory
            // C:\app yields C:\app\data\logs first, then C:\app\data.
            OS.Windows -> WindowsUSBDriverInstaller(
                Paths.get(scope.getProperty<String>("datadir"), "logs").absolutePathString(),
                Paths.get(scope.getProperty<String>("datadir")).absolutePathString(),
            )
            else -> DefaultUSBDriverInstaller()
        }
    }
}
