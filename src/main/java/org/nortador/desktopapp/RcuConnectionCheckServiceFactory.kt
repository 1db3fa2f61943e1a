/*
 * Picks the RCU connection check service for Koin by host OS: Windows gets the USB-backed
 * implementation, and every other OS, MacOS included, gets the dummy one.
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

private object RcuConnectionCheckServiceFactory : Function2<Scope, ParametersHolder, RCUConnectionCheckService> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): RCUConnectionCheckService {
        return when (HostOS.hostOs) {
            OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
            // Only this branch resolves USBProvider and ObserveDongleConnectionStateUseCase, so
            // other hosts need no definitions for them. Each call also creates a fresh
            // CoroutineScope on Dispatchers.Default.
            OS.Windows -> WindowsRCUConnectionCheckServiceImpl(
                scope.get<USBProvider>(),
                scope.get<ObserveDongleConnectionStateUseCase>(),
                CoroutineScope(Dispatchers.Default)
            )
            else -> DummyRCUConnectionCheckServiceImpl()
        }
    }
}
