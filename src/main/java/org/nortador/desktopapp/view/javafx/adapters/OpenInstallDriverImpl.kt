package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver

/**
 * Installs the remote's USB driver off the calling thread; a failure is only logged.
 */
class OpenInstallDriverImpl(
    private val usbDriverInstaller: USBDriverInstaller,
) : OpenInstallDriver {
    private val logger = KotlinLogging.logger {}
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun invoke() {
        scope.launch {
            runCatching { usbDriverInstaller.install(InstallDriverCheckLambda()) }
                .onFailure { logger.error(it) { "Unable to install the USB driver" } }
        }
    }
}
