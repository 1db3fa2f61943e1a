/*
 * Picks the RCUConnectionCheckService implementation by host operating system. On Windows it uses
 * WindowsRCUConnectionCheckServiceImpl, built from the USB provider, the dongle connection use
 * case and a Default-dispatcher coroutine scope. macOS and every other OS get
 * DummyRCUConnectionCheckServiceImpl.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.impl.DummyRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

internal object RCUConnectionCheckServiceSingle : (Scope, ParametersHolder) -> RCUConnectionCheckService {
    override fun invoke(scope: Scope, params: ParametersHolder): RCUConnectionCheckService {
        // Because the dependencies are resolved inside the Windows branch, USBProvider and the
        // dongle use case are requested only on Windows.
        return when (HostOS.hostOs) {
            OS.Windows -> WindowsRCUConnectionCheckServiceImpl(scope.get<USBProvider>(), scope.get<ObserveDongleConnectionStateUseCase>(), CoroutineScope(Dispatchers.Default))
            OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
            else -> DummyRCUConnectionCheckServiceImpl()
        }
    }

}
