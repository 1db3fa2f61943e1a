/*
 * Registers the desktop app's services as Koin singletons and picks the Windows, macOS or fallback
 * implementation from HostOS.hostOs when each one is first created. Constructor dependencies come
 * from the same container through get(), so the browser definitions form a chain:
 * BrowserApplications feeds BrowserLookupImpl, both feed BrowserApplicationServiceImpl, and that
 * service feeds BrowserSetForegroundServiceImpl. The restart implementation is wrapped in a
 * notification decorator and bound as RestartFunction, which is how the localization service
 * performs its restarts.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplicationService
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
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

// Koin definitions that build the desktop services from the scope: RCU,
// transcription, restart, update, browser and localization services.
val desktopAppModule = module {
    single(definition = {
        RCUServiceImpl(usbProvider = get())
    })

    // inject() hands over a Lazy, so updateRelay is resolved only when the service first reads it,
    // not while this singleton is being built.
    single(definition = {
        TranscriptionServiceImpl(updateRelay = inject())
    })

    // Only Windows gets a real connection check. It receives its own Default-dispatcher scope,
    // which nothing in this module ever cancels.
    single<RCUConnectionCheckService>(definition = {
        when (HostOS.hostOs) {
            OS.Windows -> WindowsRCUConnectionCheckServiceImpl(
                usbProvider = get(),
                observeDongleConnectionState = get(),
                coroutineScope = CoroutineScope(context = Dispatchers.Default)
            )

            // This branch yields the same dummy as the else branch, so macOS and any other OS
            // behave the same here.
            OS.MacOS -> DummyRCUConnectionCheckServiceImpl()

            else -> DummyRCUConnectionCheckServiceImpl()
        }
    })


    // include the usage of a decorator here
    single<RestartFunctionNotificationDecorator> {
        // The OS-specific restart function is only the inner object. Consumers receive the
        // decorator that wraps it.
        val impl: RestartFunction = when (HostOS.hostOs) {
            OS.Windows -> WindowsRestartFunction(get())
            OS.MacOS -> MacRestartFunction(get())
            else -> BaseRestartFunction(get())
        }
        // Because of the bind below, get<RestartFunction>() anywhere in the container returns this
        // decorator instance, not the raw WindowsRestartFunction, MacRestartFunction or
        // BaseRestartFunction.
        RestartFunctionNotificationDecorator(
            impl = impl,
            quitOrRestartBroadcastUseCase = get<QuitOrRestartBroadcastUseCase>()
        )
    } bind RestartFunction::class

    single(definition = {
        MsixInstallationInformationImpl()
    })

    single<UpdateServiceCompanion>(definition = {
        when (HostOS.hostOs) {
            // isMsix is computed lazily. The first read runs updateCompanionCheckBlock inside
            // runBlocking and blocks the reading thread until it finishes, and later reads reuse
            // that value.
            OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
                isMacOS = false,
                isMsix = lazy { runBlocking { updateCompanionCheckBlock() } })

            // No isMsix is passed on macOS, so the constructor's own default applies.
            OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(isMacOS = true)

            OS.Linux -> UpdateServiceCompanionDummyImpl() // not supported on Linux
        }
    })

    single(definition = {
        UpdateServiceImpl(
            stageConfig = get(),
            httpClient = get(),
            restartFunction = get(),
            applicationVersionMetaDataDao = get(),
            updateServiceCompanion = get()
        )
    })


    // All three browser definitions share the same appDirs instance and host OS. Their list order
    // is Chrome, Chromium, then Edge.
    single(definition = {
        BrowserApplications(
            listOf(
                ChromeBrowserApplication(appDirs = get(), hostOS = HostOS.hostOs),
                ChromiumBrowserApplication(appDirs = get(), hostOS = HostOS.hostOs),
                EdgeBrowserApplication(appDirs = get(), hostOS = HostOS.hostOs),
            )
        )
    })

    // browserApplicationService resolves to the BrowserApplicationServiceImpl singleton below,
    // through its BrowserApplicationService binding.
    single<BrowserSetForegroundServiceImpl>(definition = {
        BrowserSetForegroundServiceImpl(
            hostOS = HostOS.hostOs,
            browserApplications = get(),
            browserApplicationService = get()
        )
    })

    // The binding lets consumers ask for the BrowserApplicationConfigDao interface and still
    // receive this implementation.
    single(definition = {
        BrowserApplicationConfigDaoImpl(preferencesFileStorage = get())
    }) bind BrowserApplicationConfigDao::class

    single<BrowserLookupImpl>(definition = {
        BrowserLookupImpl(
            browserApplications = get(),
            hostOS = HostOS.hostOs
        )
    })

    single(definition = {
        BrowserApplicationServiceImpl(
            dao = get(),
            browserApplications = get(),
            browserLookup = get()
        )
    }) bind BrowserApplicationService::class

    // localeChangeFollowUp is injected lazily, and the logging hook is a no-op.
    single(definition = {
        LocalizationServiceImpl(
            localeDao = get(),
            regionDao = get(),
            nortadorRestServicesClient = get(),
            localeChangeFollowUp = inject(),
            trylogMessage = { },
            quitOrRestart = {
                try {
                    // RestartFunction is looked up on each call, not at construction, and resolves
                    // to the notification decorator.
                    get<RestartFunction>().execute()
                } catch (restartError: Throwable) {
                    // Any Throwable from the restart, including Errors, is swallowed here and
                    // turned into a restart-error notification instead of being rethrown.
                    get<ObserveRestartErrorUseCase>().triggerNotifyRestartError()
                }
            })
    }) bind LocalizationService::class
}
