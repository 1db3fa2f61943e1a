/*
 * Builds the desktop app's services as factory functions that each take a Koin Scope and a
 * ParametersHolder and resolve their collaborators with scope.get(). Where behaviour differs by
 * platform, HostOS.getHostOs() picks a Windows, Linux or macOS implementation. The browser
 * factories form a chain: BrowserApplications is resolved from the scope by the lookup, the
 * application service and the foreground service, and the application service also resolves the
 * lookup. Every type passed to scope.get() must be resolvable when the factory runs.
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
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoModernImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase

// Each function builds one dependency from the scope, choosing the variant for the host OS where needed.

private fun createRcuConnectionCheckService(
    scope: Scope,
    parameter: ParametersHolder
): RCUConnectionCheckService {
    // The when has no else branch, so OS must be exhaustive here, and adding an OS value will not
    // compile until each of these when expressions gets a branch for it.
    return when (HostOS.getHostOs()) {
        // Only Windows gets a working check, with a new CoroutineScope on Dispatchers.Default
        // created each time this factory runs.
        OS.Windows -> WindowsRCUConnectionCheckServiceImpl(
            usbProvider = scope.get(),
            observeDongleConnectionStateUseCase = scope.get(),
            coroutineScope = CoroutineScope(Dispatchers.Default)
        )

        // Linux and macOS both fall back to the dummy implementation.
        OS.Linux -> DummyRCUConnectionCheckServiceImpl()
        OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
    }
}

private fun createRestartFunctionDecorator(
    scope: Scope,
    parameter: ParametersHolder
): RestartFunctionNotificationDecorator {
    // The platform restart function is chosen first and then wrapped by .let, so callers always
    // receive the notification decorator whatever the host OS is.
    return when (HostOS.getHostOs()) {
        OS.Windows -> WindowsRestartFunction(stageConfig = scope.get())
        OS.Linux -> BaseRestartFunction(stageConfig = scope.get())
        OS.MacOS -> MacRestartFunction(stageConfig = scope.get())
    }.let { RestartFunctionNotificationDecorator(it, scope.get()) }
}

private fun createMsixInstallationInformation(scope: Scope, parameter: ParametersHolder) =
    MsixInstallationInformationImpl()

private fun createUpdateServiceCompanion(
    scope: Scope,
    parameter: ParametersHolder
): UpdateServiceCompanion {
    return when (HostOS.getHostOs()) {
        // dongleSupportEnabled is lazy, so runBlocking only blocks the thread that first reads the
        // value, not the thread that builds the companion.
        OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
            isMac = false,
            dongleSupportEnabled = lazy {
                runBlocking {
                    scope.dongleSupportEnabled()
                }
            },
        )

        // Linux gets the dummy companion, while macOS below omits dongleSupportEnabled and relies
        // on the constructor's default.
        OS.Linux -> UpdateServiceCompanionDummyImpl()
        OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(
            isMac = true
        )
    }
}

/**
 * restartFunction and updateServiceCompanion are resolved by type, so which platform variants the
 * update service gets depends on what the scope binds for those types.
 */
private fun createUpdateService(scope: Scope, parameter: ParametersHolder) = UpdateServiceImpl(
    stageConfig = scope.get(),
    httpClient = scope.get(),
    restartFunction = scope.get(),
    metaDataDao = scope.get(),
    updateServiceCompanion = scope.get(),
)

/**
 * The list has a fixed order of Chrome, Chromium, then Edge, and each entry receives the same host
 * OS.
 */
private fun createBrowserApplications(scope: Scope, parameter: ParametersHolder) =
    BrowserApplications(
        applications = listOf(
            ChromeBrowserApplication(scope.get(), HostOS.getHostOs()),
            ChromiumBrowserApplication(scope.get(), HostOS.getHostOs()),
            EdgeBrowserApplication(scope.get(), HostOS.getHostOs()),
        ),
    )

private fun createBrowserSetForegroundService(
    scope: Scope,
    parameter: ParametersHolder
): BrowserSetForegroundServiceImpl {
    return BrowserSetForegroundServiceImpl(
        hostOs = HostOS.getHostOs(),
        browserApplications = scope.get(),
        browserApplicationService = scope.get()
    )
}

private fun createBrowserApplicationConfigDao(
    scope: Scope,
    parameters: ParametersHolder
): BrowserApplicationConfigDaoModernImpl {
    return BrowserApplicationConfigDaoModernImpl(preferencesFileStorage = scope.get())
}

private fun createBrowserLookup(scope: Scope, parameters: ParametersHolder): BrowserLookupImpl {
    return BrowserLookupImpl(
        browserApplications = scope.get(),
        hostOs = HostOS.getHostOs()
    )
}

private fun createBrowserApplicationService(
    scope: Scope,
    parameters: ParametersHolder
): BrowserApplicationServiceImpl {
    return BrowserApplicationServiceImpl(
        browserApplicationConfigDao = scope.get(),
        browserApplications = scope.get(),
        browserLookup = scope.get(),
    )
}

private fun createLocalizationService(
    scope: Scope,
    parameters: ParametersHolder
): LocalizationServiceImpl {
    // heartbeatService is lazy, so it is only resolved on first use rather than when the
    // localization service is built.
    return LocalizationServiceImpl(
        localeDao = scope.get(),
        regionDao = scope.get(),
        nortadorRestServicesClient = scope.get(),
        heartbeatService = lazy { scope.get() },
        onAfterLocaleChanged = { },
        onRestartRequired = {
            runCatching {
                // runCatching covers both resolving the RestartFunction and running it, so a
                // failure in either one triggers the restart-error notification.
                scope.get<RestartFunction>().execute()
            }.onFailure {
                // This call sits outside runCatching, so an exception here reaches the
                // onRestartRequired caller.
                scope.get<ObserveRestartErrorUseCase>().triggerNotifyRestartError()
            }
        }
    )
}
