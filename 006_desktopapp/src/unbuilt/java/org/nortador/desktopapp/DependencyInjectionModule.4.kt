/*
 * Builds the desktop services by resolving dependencies from the Koin scope and branching on
 * HostOS.hostOs. Windows gets a real USB connection checker and an update strategy that is picked
 * lazily, while macOS and Linux get dummy, base or fixed-strategy variants. No function reads its
 * ParametersHolder argument. createLocalizationService looks up RestartFunction by type only when
 * a restart is requested, so that type must be registered by then.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication
import org.nortador.desktopapp.service.browser.impl.BrowserApplicationServiceImpl
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl
import org.nortador.desktopapp.service.browser.impl.BrowserSetForegroundServiceImpl
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.DummyRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase

// Factory functions for the services registered in the desktop app's Koin module.
// Each one resolves its dependencies from the given scope and picks a host-specific
// implementation where the operating system matters.

private fun Scope.createRcuConnectionCheckService(parameterHolder: ParametersHolder): RCUConnectionCheckService {

    // The when has no else branch, so it covers every OS value and a new OS value needs a branch
    // here. Each call on Windows creates a new Default-dispatcher coroutine scope for the checker.
    return when (HostOS.hostOs) {
        OS.Windows -> WindowsRCUConnectionCheckServiceImpl(
            usbProvider = get(),
            observeDongleConnectionStateUseCase = get(),
            scope = CoroutineScope(Dispatchers.Default)
        )

        // On macOS and Linux each call returns a new dummy instance and resolves no USB or dongle
        // dependencies.
        OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
        OS.Linux -> DummyRCUConnectionCheckServiceImpl()
    }
}

private fun Scope.createRestartFunctionNotificationDecorator(parameterHolder: ParametersHolder): RestartFunctionNotificationDecorator {

    // Chooses the platform restart mechanism and then wraps it in a decorator that also receives a
    // quit-or-restart broadcast use case.
    val restartFunction: RestartFunction = when (HostOS.hostOs) {
        OS.Windows -> WindowsRestartFunction(
            stageConfig = get(),
        )

        OS.MacOS -> MacRestartFunction(
            stageConfig = get(),
        )

        OS.Linux -> BaseRestartFunction(get())
    }

    return RestartFunctionNotificationDecorator(
        restartFunction = restartFunction,
        quitOrRestartBroadcastUseCase = get()
    )
}

private fun Scope.createMsixInstallationInformation(parameterHolder: ParametersHolder): MsixInstallationInformationImpl {

    return MsixInstallationInformationImpl()
}

private fun Scope.createUpdateServiceCompanion(parameterHolder: ParametersHolder): UpdateServiceCompanion {

    return when (HostOS.hostOs) {
        // On Windows the boot strategy is off and usedStrategy is lazy. The use case is resolved,
        // and its suspend result is awaited through runBlocking, only on first access. That first
        // access blocks the calling thread until resolveConveyorFlag returns.
        OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
            useConveyorBootStrategy = false,
            usedStrategy = lazy {
                runBlocking {
                    get<GetUseConveyorUseCase>()().resolveConveyorFlag()
                }
            }
        )

        // On macOS the boot strategy is fixed on and no usedStrategy is passed.
        OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(
            useConveyorBootStrategy = true
        )

        // Linux gets a companion that does no conveyor-based updating.
        OS.Linux -> UpdateServiceCompanionDummyImpl()
    }
}

private fun Scope.createUpdateService(parameterHolder: ParametersHolder): UpdateServiceImpl {
    // Each dependency is resolved by the type of its constructor parameter, so this needs a
    // companion and a restart function already registered in the scope.
    return UpdateServiceImpl(
        stageConfig = get(),
        httpClient = get(),
        restartFunction = get(),
        applicationVersionMetaDataDao = get(),
        updateServiceCompanion = get(),
    )
}

private fun Scope.createBrowserApplications(parameterHolder: ParametersHolder): BrowserApplications {

    // Chrome, Chromium and Edge are listed in that order, and each gets one resolved dependency
    // plus the host OS.
    return BrowserApplications(
        listOf(
            ChromeBrowserApplication(get(), HostOS.hostOs),
            ChromiumBrowserApplication(get(), HostOS.hostOs),
            EdgeBrowserApplication(get(), HostOS.hostOs)
        )
    )
}

private fun Scope.createBrowserSetForegroundService(parameterHolder: ParametersHolder): BrowserSetForegroundServiceImpl {

    // The host OS comes first, followed by two dependencies resolved from the constructor's
    // parameter types.
    return BrowserSetForegroundServiceImpl(HostOS.hostOs, get(), get())
}

private fun Scope.createBrowserApplicationConfigDao(parameterHolder: ParametersHolder): BrowserApplicationConfigDaoImpl {

    return BrowserApplicationConfigDaoImpl(preferencesFileStorage = get())
}

private fun Scope.createBrowserLookup(parameterHolder: ParametersHolder): BrowserLookupImpl {

    return BrowserLookupImpl(get(), HostOS.hostOs)
}

private fun Scope.createBrowserApplicationService(parameterHolder: ParametersHolder): BrowserApplicationServiceImpl {

    return BrowserApplicationServiceImpl(
        browserApplicationConfigDao = get(),
        browserApplications = get(),
        browserLookup = get()
    )
}

private fun Scope.createLocalizationService(parameterHolder: ParametersHolder): LocalizationServiceImpl {

    // dateFormattingUseCase uses inject(), which yields a lazy lookup instead of resolving now.
    // setLocaleOnIos is a no-op on desktop.
    return LocalizationServiceImpl(
        localeDao = get(),
        regionDao = get(),
        nortadorRestServicesClient = get(),
        dateFormattingUseCase = inject(),
        setLocaleOnIos = {},
        restartApplication = {
            try {
                // RestartFunction is resolved when the lambda runs, not when the service is built.
                // Any Throwable from that lookup or from execute is caught and turned into a
                // restart-error notification.
                get<RestartFunction>().execute()
            } catch (t: Throwable) {
                get<ObserveRestartErrorUseCase>().triggerNotifyRestartError()
            }
        },
    )
}
