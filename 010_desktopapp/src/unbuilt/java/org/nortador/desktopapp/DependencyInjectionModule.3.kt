/*
 * Builds the desktop app's services out of the Koin scope. Each private factory takes the scope
 * and the call parameters and resolves its collaborators with scope.get. Koin infers the requested
 * type from an explicit type argument or from the constructor parameter it fills. The factories
 * are linked through the scope: OAuth2Helper asks for StageConfig, so it can only be built when
 * the stage config factory succeeds. Two factories pick an implementation from HostOS.hostOs, so
 * the connection check and restart behaviour follow the running platform.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.service.impl.BaseRestartFunction
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.DummyRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.MacRestartFunction
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.RestartFunctionNotificationDecorator
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRCUConnectionCheckServiceImpl
import org.nortador.desktopapp.service.impl.WindowsRestartFunction
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase

// Private factory functions that the dependency container uses to build the
// desktop app's native hook, config, auth, REST, keyboard, shortcut, search,
// feedback, feature flag, diagnostic, RCU and restart services.
// Each function resolves its collaborators from the Koin scope.

private fun createNativeHookButtonProvider(scope: Scope, it: ParametersHolder) = NativeHookButtonProvider(
    mapper = scope.get<KeyStrokeToKeyCodeMapper<Int>>(),
    keyEventDispatcher = scope.get<KeyEventDispatcher<Int>>(),
    accessibilityRestartReminderUseCase = scope.get<AccessibilityPermissionsRestartReminderUseCase>()
)

/**
 * The pairing timeout is fixed at one minute. The region comes from the stored preferences, and
 * checkNotNull throws IllegalStateException while the region is still null, so resolving
 * StageConfig fails until a region has been saved.
 */
private fun createStageConfig(scope: Scope, it: ParametersHolder): StageConfig = StageConfig(
    pairingTimeout = 1.toDuration(DurationUnit.MINUTES),
    region = checkNotNull(scope.get<PreferencesFileStorage>().region)
)

/**
 * The StageConfig and HttpClient are resolved first and then passed by name. Any failure from the
 * stored region check surfaces here, before the helper is built.
 */
private fun createOAuth2Helper(scope: Scope, it: ParametersHolder): OAuth2Helper {
    val config = scope.get<StageConfig>()
    val httpClient = scope.get<HttpClient>()
    return OAuth2Helper(config = config, client = httpClient)
}

/**
 * The stageConfig type is inferred from the CognitoHelper constructor, so whatever the scope holds
 * for that type is what gets passed.
 */
private fun createCognitoHelper(scope: Scope, it: ParametersHolder): CognitoHelper = CognitoHelper(
    stageConfig = scope.get()
)

/**
 * All three collaborators are inferred from the constructor parameter types, so the scope must
 * hold exactly one matching definition for each.
 */
private fun createNortadorRestServicesClient(scope: Scope, it: ParametersHolder): NortadorRestServicesClient =
    NortadorRestServicesClient(
        client = scope.get(),
        stageConfig = scope.get(),
        tokenDataDao = scope.get()
    )

/**
 * The arguments are positional, and the host OS is read directly rather than resolved. Changing
 * the constructor's parameter order silently changes what each inferred get call asks for.
 */
private fun createKeyboardServiceImpl(scope: Scope, it: ParametersHolder): KeyboardServiceImpl =
    KeyboardServiceImpl(scope.get(), HostOS.hostOs, scope.get())

/**
 * The REST client is passed twice: once resolved eagerly with get, and once as a Koin Lazy from
 * inject, which is resolved on its first access.
 */
private fun createShortcutServiceImpl(scope: Scope, it: ParametersHolder): ShortcutServiceImpl =
    ShortcutServiceImpl(
        shortcutDao = scope.get(),
        nortadorRestServicesClient = scope.get(),
        nortadorRestServicesClientLazy = scope.inject(),
        observeUserInputErrorEvents = scope.get(),
        desktopWrapper = scope.get(),
        stagingConfig = scope.get()
    )

private fun createSearchServiceImpl(scope: Scope, it: ParametersHolder): SearchServiceImpl =
    SearchServiceImpl(scope.get())

private fun createFeedbackServiceImpl(scope: Scope, it: ParametersHolder): FeedbackServiceImpl =
    FeedbackServiceImpl(scope.get())

private fun createFeatureFlagsServiceImpl(scope: Scope, it: ParametersHolder): FeatureFlagsServiceImpl =
    FeatureFlagsServiceImpl(scope.get())

/**
 * Seven observe use cases are resolved, one for each state the diagnostics report covers:
 * connection, login, dongle, browser extension, accessibility, web server and microphone.
 */
private fun createDiagnosticServiceImpl(scope: Scope, it: ParametersHolder): DiagnosticServiceImpl =
    DiagnosticServiceImpl(
        observeConnectionStateUseCase = scope.get(),
        observeLoginStateUseCase = scope.get(),
        observeDongleConnectionStateUseCase = scope.get(),
        observeBrowserExtensionConnectionStateUseCase = scope.get(),
        observeAccessibilityPermissionsUseCase = scope.get(),
        observeWebServerStartedUseCase = scope.get(),
        observeMicrophonePermissionsStateUseCase = scope.get()
    )

private fun createRCUServiceImpl(scope: Scope, it: ParametersHolder): RCUServiceImpl =
    RCUServiceImpl(scope.get())

/**
 * Only Windows gets a real connection check. It is given a new CoroutineScope on
 * Dispatchers.Default, created on each call to this factory. macOS and every other OS get the
 * dummy implementation.
 */
private fun createRCUConnectionCheckService(scope: Scope, it: ParametersHolder): RCUConnectionCheckService =
    when (HostOS.hostOs) {
        OS.Windows -> WindowsRCUConnectionCheckServiceImpl(
            usbProvider = scope.get(),
            observeDongleConnectionStateUseCase = scope.get(),
            scope = CoroutineScope(Dispatchers.Default)
        )

        OS.MacOS -> DummyRCUConnectionCheckServiceImpl()
        else -> DummyRCUConnectionCheckServiceImpl()
    }

/**
 * The notification decorator always wraps one OS-specific restart function. For example, on macOS
 * the delegate is MacRestartFunction, built from the same inferred dependency as the other two
 * variants.
 */
private fun createRestartFunctionNotificationDecorator(
    scope: Scope,
    it: ParametersHolder
): RestartFunctionNotificationDecorator = RestartFunctionNotificationDecorator(
    delegate = when (HostOS.hostOs) {
        OS.MacOS -> MacRestartFunction(scope.get())
        OS.Windows -> WindowsRestartFunction(scope.get())
        else -> BaseRestartFunction(scope.get())
    },
    quitOrRestartBroadcastUseCase = scope.get()
)

/**
 * Nothing is taken from the scope here; the instance is built with no arguments.
 */
private fun createMsixInstallationInformationImpl(scope: Scope, it: ParametersHolder): MsixInstallationInformationImpl =
    MsixInstallationInformationImpl()
