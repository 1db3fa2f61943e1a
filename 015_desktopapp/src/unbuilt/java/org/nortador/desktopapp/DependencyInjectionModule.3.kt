/*
 * Builds the desktop app's services for a Koin scope. Each private factory takes the resolving
 * Scope and pulls its collaborators from it by type, so a factory works only once the types it
 * asks for are registered. Several factories branch on HostOS.hostOs to pick a macOS, Windows or
 * fallback implementation. The browser factories form a chain: the configured browser list feeds
 * the lookup, the lookup and config DAO feed the application service, and that service feeds the
 * foreground service. Localization and updates both resolve RestartFunction from the same scope.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.harawata.appdirs.AppDirs
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.service.browser.applications.BaseBrowserApplication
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
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

    /**
     * scope.inject() passes a Koin Lazy, so the transcription dependency is resolved on first
     * access rather than while this service is constructed.
     */
    private fun createTranscriptionService(
        scope: Scope,
        parameters: ParametersHolder
    ) = TranscriptionServiceImpl(scope.inject())

    /**
     * The DAOs and REST client are resolved eagerly with get, while transcription is handed over
     * lazily, as in createTranscriptionService.
     */
    private fun createLocalizationService(
        scope: Scope,
        parameters: ParametersHolder
    ) = LocalizationServiceImpl(
        localeDao = scope.get<LocaleDao>(),
        regionDao = scope.get<RegionDao>(),
        nortadorRestServicesClient = scope.get<NortadorRestServicesClient>(),
        transcriptionService = scope.inject(),
        reportLocalizationChanged = {
        },
        onRestartRequired = {
            runCatching {
                // RestartFunction is looked up only when a restart is actually required, not when
                // the localization service is built, and runCatching also catches a failure to
                // resolve it.
                scope.get<RestartFunction>().execute()
            }.onFailure {
                // Any exception from the lookup or from execute becomes a restart-error
                // notification instead of propagating to whoever invoked onRestartRequired.
                scope.get<ObserveRestartErrorUseCase>().triggerNotifyRestartError()
            }
        }
    )

    /**
     * Browser configuration is persisted through the PreferencesFileStorage resolved from the
     * scope.
     */
    private fun createBrowserApplicationConfigDao(
        scope: Scope,
        parameters: ParametersHolder
    ) = BrowserApplicationConfigDaoModernImpl(
        preferencesFileStorage = scope.get<PreferencesFileStorage>()
    )

    /**
     * Three browsers, Chrome, Chromium and Edge, are always configured. Each receives this scope's
     * AppDirs and the detected host OS, so platform differences are left to those classes.
     */
    private fun createBrowserApplications(
        scope: Scope,
        parameters: ParametersHolder
    ) = BrowserApplications(
        configuredApplications = listOf<BaseBrowserApplication>(
            ChromeBrowserApplication(appDirs = scope.get<AppDirs>(), os = HostOS.hostOs),
            ChromiumBrowserApplication(appDirs = scope.get<AppDirs>(), os = HostOS.hostOs),
            EdgeBrowserApplication(appDirs = scope.get<AppDirs>(), os = HostOS.hostOs)
        )
    )

    /**
     * This depends on BrowserApplicationService, which in turn needs BrowserLookup, so resolving
     * this service pulls in the whole browser chain.
     */
    private fun createBrowserSetForegroundService(
        scope: Scope,
        parameters: ParametersHolder
    ) = BrowserSetForegroundServiceImpl(
        os = HostOS.hostOs,
        browserApplications = scope.get<BrowserApplications>(),
        browserApplicationService = scope.get<BrowserApplicationService>()
    )

    /**
     * The lookup gets the same BrowserApplications list as the other browser services, together
     * with the host OS.
     */
    private fun createBrowserLookup(
        scope: Scope,
        parameters: ParametersHolder
    ) = BrowserLookupImpl(
        browserApplications = scope.get<BrowserApplications>(),
        os = HostOS.hostOs
    )

    /**
     * Stored config, the configured browsers and the lookup are combined here. None of these
     * points back to the foreground service, so the chain has no cycle.
     */
    private fun createBrowserApplicationService(
        scope: Scope,
        parameters: ParametersHolder
    ) = BrowserApplicationServiceImpl(
        dao = scope.get<BrowserApplicationConfigDao>(),
        browserApplications = scope.get<BrowserApplications>(),
        browserLookup = scope.get<BrowserLookup>()
    )

    private fun createUpdateServiceCompanion(
        scope: Scope,
        parameters: ParametersHolder
    ): UpdateServiceCompanion {
        // The when has no else branch, so it must cover every OS value. Adding a value to OS stops
        // this compiling until a companion is chosen for it.
        return when (HostOS.hostOs) {
            // On macOS, updates are marked as coming from another source, and
            // installationAllowsUpdate keeps its default.
            OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(
                usesAutoUpdateFromOtherSource = true
            )
            // On Windows, the app's own update path is used, gated by whether the installation
            // allows updating.
            OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
                usesAutoUpdateFromOtherSource = false,
                installationAllowsUpdate = lazy {
                    // lazy defers the suspending check until the flag is first read and then
                    // caches the result. runBlocking blocks the reading thread for that single
                    // evaluation.
                    runBlocking { scope.checkAutoUpdateEnabled() }
                }
            )
            // Linux uses the dummy companion.
            OS.Linux -> UpdateServiceCompanionDummyImpl()
        }
    }

    private fun createUpdateService(scope: Scope, parameters: ParametersHolder): UpdateServiceImpl {
        // All five collaborators are resolved eagerly when the update service is created,
        // including whichever RestartFunction binding and OS-specific companion the scope
        // provides.
        return UpdateServiceImpl(
            stageConfig = scope.get<StageConfig>(),
            httpClient = scope.get<HttpClient>(),
            restartFunction = scope.get<RestartFunction>(),
            applicationVersionMetaDataDao = scope.get<ApplicationVersionMetaDataDao>(),
            updateServiceCompanion = scope.get<UpdateServiceCompanion>()
        )
    }

    /**
     * Takes nothing from the scope.
     */
    private fun createMsixInstallationInformation(
        scope: Scope,
        parameters: ParametersHolder
    ) = MsixInstallationInformationImpl()

    private fun createRestartFunctionNotificationDecorator(
        scope: Scope,
        parameters: ParametersHolder
    ): RestartFunctionNotificationDecorator {
        // Only macOS and Windows get dedicated restart functions. Linux and any other OS fall
        // through to the base one, and all three are built from the same StageConfig.
        val restartFunction =
            when (HostOS.hostOs) {
                OS.MacOS -> MacRestartFunction(stageConfig = scope.get<StageConfig>())
                OS.Windows -> {
                    WindowsRestartFunction(
                        stageConfig = scope.get<StageConfig>()
                    )
                }
                else -> BaseRestartFunction(stageConfig = scope.get<StageConfig>())
            }
        // The chosen platform restart function is wrapped together with the quit-or-restart
        // broadcast use case, so callers receive the decorator rather than the raw function.
        return RestartFunctionNotificationDecorator(
            restartFunction = restartFunction,
            quitOrRestartBroadcastUseCase = scope.get<QuitOrRestartBroadcastUseCase>()
        )
    }

    private fun createRcuConnectionCheckService(
        scope: Scope,
        parameters: ParametersHolder
    ): RCUConnectionCheckService {
        // Only Windows gets a real connection check backed by USB. macOS and every other OS get
        // the dummy implementation.
        return when (HostOS.hostOs) {
            OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
            // Each call creates a new CoroutineScope on Dispatchers.Default for this instance,
            // separate from the Koin scope.
            OS.Windows -> WindowsRCUConnectionCheckServiceImpl(
                usbProvider = scope.get<USBProvider>(),
                observeDongleConnectionStateUseCase = scope.get<ObserveDongleConnectionStateUseCase>(),
                coroutineScope = CoroutineScope(Dispatchers.Default),
            )
            else -> DummyRCUConnectionCheckServiceImpl()
        }
    }
