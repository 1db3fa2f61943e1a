/*
 * Builds the Koin module that registers the desktop app's objects as singletons, each made once on
 * first lookup unless it is flagged to be created at start. Each bare get() is resolved by the
 * constructor parameter's type, from this module or from other loaded modules. The diagnostics
 * providers are registered under their concrete class and also bound to the diagnostics
 * interfaces. DiagnosticsRunner then finds them through those interfaces when it builds its
 * checker list. The screen-capture entries depend on each other: ScreenCaptureImpl pulls in the
 * native helper and the shared CurrentScreenState registered here.
 */
package org.nortador.desktopapp

import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.common.coroutines.DispatcherProvider
import org.nortador.desktopapp.checker.ChromeExtensionChecker
import org.nortador.desktopapp.checker.OriginPermissionChecker
import org.nortador.desktopapp.checker.providers.OriginDongleProvider
import org.nortador.desktopapp.checker.providers.OriginProxyConfigurationProvider
import org.nortador.desktopapp.checker.providers.OriginRCUProvider
import org.nortador.desktopapp.checker.providers.OriginSystemProvider
import org.nortador.desktopapp.checker.providers.OriginUserProvider
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.DiceAgent
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.http.GetProxyConfiguration
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.search.ScreenCaptureImpl
import org.nortador.desktopapp.search.ScreenCaptureUseCaseImpl
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.javafx.adapters.OpenMacScreenCaptureSettings
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.DiagnosticsRunner
import org.nortador.diagnostics.checkers.AWSWhitelistChecker
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.DongleProvider
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.NortadorWhitelistChecker
import org.nortador.diagnostics.checkers.RCUChecker
import org.nortador.diagnostics.checkers.RCUProvider
import org.nortador.diagnostics.checkers.SpeedChecker
import org.nortador.diagnostics.checkers.SystemDetailsChecker
import org.nortador.diagnostics.checkers.SystemProvider
import org.nortador.diagnostics.checkers.UserProvider
import org.nortador.diagnostics.network.ProxyConfigurationProvider
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase
import org.nortador.solouihelper.SoloScreenCaptureHelper

val desktopAppModule = module {
    // Bare get() calls take their type from the parameter at that position, so changing a
    // constructor's signature changes what Koin looks up without any edit here.
    single<CompactModule> { CompactModule(get(), get()) }
    single<FloatingCompactModule> { FloatingCompactModule(get()) }
    single<SurroundingsModule> { SurroundingsModule() }
    single<DesktopHomeModule> { DesktopHomeModule(get(), get()) }
    single<DesktopHomeWrapperModule> { DesktopHomeWrapperModule(get())}
    single<DesktopWrapper> { DesktopWrapper(get(), get(), get(), get(), get()) }
    single<DesktopWidgetPorch> { DesktopWidgetPorch(get()) }
    single<SettingsModule> { SettingsModule() }
    single<HealthCheckToDetailsUseCase> { HealthCheckToDetailsUseCaseImpl() }
    single<SoloOnboardingUseCaseModule> { SoloOnboardingUseCaseModule(get(), get(), get(), get(), get(), get(), get(), get()) }
    // Only the ninth argument is resolved by the "AppVersion" qualifier rather than by type, so
    // inserting or reordering parameters before it would send the qualified lookup to the wrong
    // slot.
    single<SoloTutorialUseCaseModule> { SoloTutorialUseCaseModule(get(), get(), get(), get(), get(), get(), get(), get(), get(named("AppVersion")), get(),get(),get(),get(), get(), get(), get(),get(),get(),get(), get(), get(), get()) }
    single<LogCenterModule> { LogCenterModule(get()) }
    single<SoloOnboardingEvents> { SoloOnboardingEvents() }
    single<DesktopErrorScreenModule> { DesktopErrorScreenModule() }
    single<PermissionsService> { NoOpPermissionsService() }
    single<ObserveAccessibilityPermissionsUseCase> { com.nortador.core.windows.domain.usecases.ObserveAccessibilityPermissionsUseCaseImpl() }
    single<ObserveMicrophonePermissionsStateUseCase> { ObserveMicrophonePermissionsStateUseCaseImpl(get()) }
    // Built lazily, with microphonePermissionsHandler passed explicitly as null instead of being
    // resolved from the container.
    single<MicrophonePermissionHandler>(createdAtStart = false) { MicrophonePermissionHandler(get(), get(), microphonePermissionsHandler = null) }
    // The analytics use case receives a fixed set of three WindowType values as its notSpace
    // argument.
    single<OnboardingAnalyticsUseCase> { AnalyticsUseCaseImpl(get(), notSpace = setOf(WindowType.PROVIDE_THREAD_ID,
        WindowType.THREAD_ID,
        WindowType.SPACE_ID)) }
    single<OnboardingSettingsNavigator>(createdAtStart = false) { OnboardingSettingsNavigator() }
    single<IBlurSoloWorkOnFolderUseCase>(createdAtStart = false) { BlurSoloWorkOnFolderImpl() }
    single<CurrentScreenState>() { CurrentScreenState() }
    single<GetTranscriptForSearchUseCase> {
        // The explicit type argument makes the transcript service lookup independent of the
        // constructor's declared parameter type.
        GetTranscriptForSearchUseCaseImpl(get<OriginTranscriptServiceUseCase>())
    }
    // Flagged to be created when Koin starts, not on first lookup like most entries here.
    single<QuitOrRestartBroadcastUseCaseImpl>(createdAtStart = true) { QuitOrRestartBroadcastUseCaseImpl() }
    single<OriginSystemProvider> {
        OriginSystemProvider(get<StageConfig>(), get<LocalizationService>(), get<DeviceDataDao>())
    } bind SystemProvider::class
    single<OriginUserProvider> {
        OriginUserProvider(get<ObserveConnectionStateUseCase>(), get<ObserveLoginStateUseCase>())
    } bind UserProvider::class
    single<OriginRCUProvider> { OriginRCUProvider(get<USBRemoteInfoProvider>()) } bind RCUProvider::class
    single<OriginDongleProvider> {
        OriginDongleProvider(get<ObserveDongleConnectionStateUseCase>(), get<USBRemoteInfoProvider>())
    } bind DongleProvider::class
    // The whitelist and speed checkers below all resolve this one shared instance through
    // ProxyConfigurationProvider.
    single<OriginProxyConfigurationProvider> { OriginProxyConfigurationProvider(get<GetProxyConfiguration>()) } bind ProxyConfigurationProvider::class
    // The checkers are constructed inline rather than registered, so they exist only inside this
    // runner's list. Their interface lookups depend on the bind clauses above.
    single<DiagnosticsRunner> {
        DiagnosticsRunner(
            listOf<Checker>(
                SystemDetailsChecker(get<SystemProvider>()),
                OriginPermissionChecker(
                    get<ObserveAccessibilityPermissionsUseCase>(),
                    get<ObserveMicrophonePermissionsStateUseCase>()
                ),
                NortadorWhitelistChecker(get<ProxyConfigurationProvider>()),
                AWSWhitelistChecker(get<ProxyConfigurationProvider>()),
                ChromeExtensionChecker(get<ObserveBrowserExtensionConnectionStateUseCase>()),
                SpeedChecker(3000L, 5000L, get<ProxyConfigurationProvider>()),
                NortadorUserChecker(get<UserProvider>()),
                DongleChecker(get<DongleProvider>()),
                RCUChecker(get<RCUProvider>())
            )
        )
    }
    single<ScreenCaptureImpl> {
        // HostOS is passed directly as an object instead of being resolved from Koin.
        ScreenCaptureImpl(get<SoloScreenCaptureHelper>(), get<CurrentScreenState>(), HostOS)
    }
    single<SoloScreenCaptureHelper> {
        // Native library failures are reported before the helper is handed out
        try {
            // The helper is returned even when its interface is invalid. A Sentry report is sent
            // only when it is invalid and an instantiation exception was recorded.
            SoloScreenCaptureHelper().also {
                val ex = it._getInterfaceInstantiationException()
                if (!it._isInterfaceValid() && ex != null) {
                    reportToSentryWithLogs(ex)
                }
            }
        } catch (ex: UnsatisfiedLinkError) {
            // A failed native library load is reported and then rethrown, so resolving this
            // helper, and therefore ScreenCaptureImpl, fails instead of yielding a half-built
            // object.
            reportToSentryWithLogs(ex)
            throw ex
        }
    }
    single<ScreenCaptureUseCaseImpl> {
        ScreenCaptureUseCaseImpl(get<NortadorRestServicesClient>(), {
            // The lambda looks up LocalizationService and reads the flow's current value each time
            // it is called, so the locale in use is the one at call time, not at creation.
            get<LocalizationService>().localizationContextFlow.value.locale
        })
    }

    single<OpenScreenCaptureSettings> {
        // The when is an expression with no else branch, so it must cover every OS value. A new OS
        // constant would have to be handled here before this compiles.
        when (HostOS.hostOs) {
            OS.MacOS -> OpenMacScreenCaptureSettings(get<DesktopWrapper>())
            // Windows and Linux get the dummy, which receives the detected OS; only macOS gets an
            // opener wired to DesktopWrapper.
            OS.Windows, OS.Linux -> OpenScreenCaptureSettingsDummy(HostOS.hostOs)
        }
    }

    single<SoloStandUpScreenWrapperModule>(createdAtStart = false){ SoloStandUpScreenWrapperModule() }

    single<DiceAgent>(createdAtStart = false){
        DiceAgent(
            get<ShowDiceUseCase>(),
            get<HideDiceUseCase>(),
            get<RemoteConfig>(),
            get<DispatcherProvider>(),
            Json { ignoreUnknownKeys = true }
        )
    }
}
