/*
 * Builds the desktop app's update, browser, WebSocket command, storage and input objects as Scope
 * extensions that ignore their ParametersHolder and pull each dependency from the Koin scope with
 * get(). Each get() is resolved by the constructor parameter's type, so positional get() calls
 * rely on a definition of that type existing in the scope, and resolution fails when the factory
 * runs if one is missing. Several factories pass HostOS.hostOs directly instead of resolving it,
 * so the update companion, browser components and desktop wrapper all follow the running OS.
 */
package org.nortador.desktopapp

import java.awt.Robot
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.BrowserWebSocketRateLimiter
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.http.commands.action.BaseAction
import org.nortador.desktopapp.http.commands.impl.DisambiguationHandler
import org.nortador.desktopapp.http.commands.impl.KeyCombo
import org.nortador.desktopapp.http.commands.impl.LogBatch
import org.nortador.desktopapp.http.commands.impl.MessageSenderToCloud
import org.nortador.desktopapp.http.commands.impl.SetContext
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.applications.BaseBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromeBrowserApplication
import org.nortador.desktopapp.service.browser.applications.ChromiumBrowserApplication
import org.nortador.desktopapp.service.browser.applications.EdgeBrowserApplication
import org.nortador.desktopapp.service.browser.impl.BrowserApplicationServiceImpl
import org.nortador.desktopapp.service.browser.impl.BrowserLookupImpl
import org.nortador.desktopapp.service.browser.impl.BrowserSetForegroundServiceImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoModernImpl
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl

// Factory functions that build the desktop app's services, DAOs and browser components
// from the Koin scope.

private fun Scope.createUpdateServiceCompanion(parameters: ParametersHolder): UpdateServiceCompanion {
    // The when has no else branch, so as an expression it compiles only because these three cases
    // cover every OS value; adding an OS value requires a new branch here.
    return when (HostOS.hostOs) {
        // macOS gets the native companion with a single positional true, while Windows below uses
        // named arguments.
        OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(true)
        OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
            windowsTmpDirBrokenByThirdPartySoftware = false,
            windowsAccelerationBlock = lazy {
                // runBlocking bridges into the non-suspending lazy initializer by blocking
                // whichever thread first reads the value until the block finishes.
                runBlocking {
                    windowsAccelerationBlock()
                }
            },
        )
        // Linux gets the dummy companion in place of the native one.
        OS.Linux -> UpdateServiceCompanionDummyImpl()
    }
}

private fun Scope.createUpdateServiceImpl(parameters: ParametersHolder): UpdateServiceImpl {
    // updateServiceCompanion is resolved from the scope rather than by calling
    // createUpdateServiceCompanion directly, so it is whatever UpdateServiceCompanion definition
    // the scope holds.
    return UpdateServiceImpl(
        stageConfig = get(),
        httpClient = get(),
        restartFunction = get(),
        dao = get(),
        updateServiceCompanion = get(),
    )
}

private fun Scope.createBrowserApplications(parameters: ParametersHolder): BrowserApplications {
    // The list holds three browser applications in a fixed order: Chrome, Chromium, Edge. Each one
    // gets a single scoped dependency plus the host OS.
    return BrowserApplications(
        browserApplications = listOf<BaseBrowserApplication>(
            ChromeBrowserApplication(get(), HostOS.hostOs),
            ChromiumBrowserApplication(get(), HostOS.hostOs),
            EdgeBrowserApplication(get(), HostOS.hostOs),
        )
    )
}

private fun Scope.createBrowserSetForegroundService(parameters: ParametersHolder): BrowserSetForegroundServiceImpl {
    return BrowserSetForegroundServiceImpl(
        HostOS.hostOs,
        get(),
        get(),
    )
}

private fun Scope.createBrowserApplicationConfigDao(parameters: ParametersHolder): BrowserApplicationConfigDaoModernImpl {
    return BrowserApplicationConfigDaoModernImpl(
        get(),
    )
}

private fun Scope.createBrowserLookup(parameters: ParametersHolder): BrowserLookupImpl {
    return BrowserLookupImpl(
        get(),
        HostOS.hostOs
    )
}

private fun Scope.createBrowserApplicationService(parameters: ParametersHolder): BrowserApplicationServiceImpl {
    return BrowserApplicationServiceImpl(
        get(),
        get(),
        get(),
    )
}

private fun Scope.createWebSocketCommandLocator(parameters: ParametersHolder): WebSocketCommandLocator {
    // KeyCombo and DisambiguationHandler sit inside BaseAction rather than in the top-level list,
    // which holds four handlers. getAll collects every registered DisambiguationFromCEHandler, and
    // it yields an empty list when none are registered.
    return WebSocketCommandLocator(
        allCommand = listOf<CommandHandler>(
            BaseAction(listOf<CommandHandler>(
                KeyCombo(get(), get()),
                DisambiguationHandler(getAll<DisambiguationFromCEHandler>()),
            )),
            SetContext(get(), get()),
            LogBatch(get()),
            MessageSenderToCloud(get()),
        )
    )
}

private fun Scope.createBrowserWebSocketConnectionStateFlow(parameters: ParametersHolder): BrowserWebSocketConnectionStateFlow {
    // Takes no dependencies and builds a new instance on each call.
    return BrowserWebSocketConnectionStateFlow()
}

private fun Scope.createBrowserWebSocketConnectionState(parameters: ParametersHolder): BrowserWebSocketConnectionState {
    // The six get() calls resolve by the types of the constructor's parameters, so they cannot be
    // reordered independently of that signature.
    return BrowserWebSocketConnectionState(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
    )
}

private fun Scope.createBrowserWebSocketRateLimiter(parameters: ParametersHolder): BrowserWebSocketRateLimiter {
    return BrowserWebSocketRateLimiter(
        get(),
    )
}

private fun Scope.createHttpServer(parameters: ParametersHolder): HttpServer {
    return HttpServer(
        get(),
    )
}

private fun Scope.createRobot(parameters: ParametersHolder): Robot {
    // The java.awt.Robot constructor throws in a headless environment, or when the platform
    // refuses low-level input control, so this factory fails in those cases.
    return Robot()
}

private fun Scope.createDesktopWrapper(parameters: ParametersHolder): DesktopWrapperImpl {
    // Needs only the host OS and resolves nothing from the scope.
    return DesktopWrapperImpl(
        HostOS.hostOs
    )
}

/**
 * Each DAO factory from here down passes exactly one scoped dependency to its modern
 * implementation.
 */
private fun Scope.createDeviceDataDao(parameters: ParametersHolder): DeviceDataDaoModernImpl {
    return DeviceDataDaoModernImpl(
        get(),
    )
}

private fun Scope.createTokenDataDao(parameters: ParametersHolder): TokenDataDaoModernImpl {
    return TokenDataDaoModernImpl(
        get(),
    )
}

private fun Scope.createLoggingEventDao(parameters: ParametersHolder): LoggingEventDaoModernImpl {
    return LoggingEventDaoModernImpl(
        get(),
    )
}

private fun Scope.createPersistentConfigDao(parameters: ParametersHolder): PersistentConfigDaoModernImpl {
    return PersistentConfigDaoModernImpl(
        get(),
    )
}
