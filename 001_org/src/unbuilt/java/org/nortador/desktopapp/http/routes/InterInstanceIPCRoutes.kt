package org.nortador.desktopapp.http.routes

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.json.Json
import mu.KLogger
import mu.withLoggingContext
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

/**
 * Processes the command from other instance and executes it.
 *
 * @see [IpcCommand]
 */
@SuppressWarnings("LongParameterList")
internal suspend fun handleInterInstanceFrame(
    frame: Frame,
    session: DefaultWebSocketServerSession,
    deviceDataDao: Lazy<DeviceDataDao>,
    observeWidgetCommandsUseCase: Lazy<ObserveWidgetCommandsUseCase>,
    quitAppRequestUseCase: Lazy<QuitAppRequestUseCase>,
    openLogoutPage: Lazy<OpenLogoutPage>,
    openSupportInformationPage: Lazy<OpenSupportInformationPage>,
    logger: KLogger,
) {
    // Resolved outside runCatching, so a failure reading the device id reaches the caller.
    withLoggingContext(deviceIdMDCKey to deviceDataDao.value.get().deviceId) {
        // Malformed JSON, an unknown command or a throwing use case ends here as a logged warning
        // rather than an exception to the caller.
        session.runCatching {
            // The return leaves the whole function, so binary and control frames are dropped
            // silently, without the warning log.
            val textFrame = frame as? Frame.Text ?: return
            val command = Json.decodeFromString<IpcCommandRequest>(textFrame.readText())
            // Executing the command
            when (command.command) {
                // Only the use case for the received command is resolved.
                IpcCommand.SHOW_DA -> observeWidgetCommandsUseCase.value.pushCommand(WidgetCommand.OPEN_NORTADOR)
                IpcCommand.HIDE_DA -> observeWidgetCommandsUseCase.value.pushCommand(WidgetCommand.CLOSE_NORTADOR)
                IpcCommand.QUIT_DA -> quitAppRequestUseCase.value.invoke()
                IpcCommand.LOGOUT_DA -> openLogoutPage.value.invoke(false)
                IpcCommand.OPEN_ABOUT_DA -> openSupportInformationPage.value.invoke()
            }
        }.onFailure { logger.warn("Unable to process message", it) }
    }
}
