/*
 * Exposes controls that another app instance can use over two Ktor transports: plain GET routes
 * and a WebSocket at /ipc. The GET routes push widget commands or invoke use cases and reply with
 * an empty body, except the route that reports the process id. On the WebSocket, JSON text frames
 * are decoded into an IpcCommandRequest and dispatched by handleInterInstanceFrame. Alongside
 * that, three sibling coroutines run the hide, attention and quit handlers against the same
 * session. When the incoming flow completes, those three are cancelled so the session handler can
 * return.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.lang.management.ManagementFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import mu.KLogger
import mu.KotlinLogging
import mu.withLoggingContext
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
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
    // The device id is read from deviceDataDao once per frame, before the frame type is checked,
    // and is attached to the logging context so every log line for this frame carries it.
    withLoggingContext(deviceIdMDCKey to deviceDataDao.value.get().deviceId) {
        // A malformed payload, an undecodable command or an exception thrown by an invoked use
        // case is logged as a warning and swallowed, so one bad frame does not end the incoming
        // flow.
        session.runCatching {
            // Binary and control frames are dropped silently, without the warning log.
            val textFrame = frame as? Frame.Text ?: return@runCatching
            // This uses the default Json configuration, so a payload with keys not declared on
            // IpcCommandRequest fails to decode and lands in onFailure.
            val command = Json.decodeFromString<IpcCommandRequest>(textFrame.readText())
            // Executing the command
            when (command.command) {
                IpcCommand.SHOW_DA -> observeWidgetCommandsUseCase.value.pushCommand(WidgetCommand.OPEN_NORTADOR)
                IpcCommand.HIDE_DA -> observeWidgetCommandsUseCase.value.pushCommand(WidgetCommand.CLOSE_NORTADOR)
                IpcCommand.QUIT_DA -> quitAppRequestUseCase.value.invoke()
                IpcCommand.LOGOUT_DA -> openLogoutPage.value.invoke()
                IpcCommand.OPEN_ABOUT_DA -> openSupportInformationPage.value.invoke()
            }
        }.onFailure { logger.warn("Unable to process message", it) }
    }
}

/**
 * The use cases are injected with Koin delegates and resolved on first access inside a handler.
 * Every route answers only after its action returns, so the caller learns that the action
 * completed and nothing more.
 */
fun Route.interInstanceIPCRoutes() {
  val observeWidgetCommandsUseCase: ObserveWidgetCommandsUseCase by inject()
  val quitAppRequestUseCase: QuitAppRequestUseCase by inject()
  val openLogoutPage: OpenLogoutPage by inject()
  val openSupportInformationPage: OpenSupportInformationPage by inject()
  get("/bringdatofront") {
    observeWidgetCommandsUseCase.pushCommand(WidgetCommand.OPEN_NORTADOR)
    call.respondText("")
  }
  get("/hideda") {
    observeWidgetCommandsUseCase.pushCommand(WidgetCommand.CLOSE_NORTADOR)
    call.respondText("")
  }
  get("/quitda") {
    quitAppRequestUseCase()
    call.respondText("")
  }
  get("/logoutda") {
    openLogoutPage.invoke()
    call.respondText("")
  }
  get("/getdapid") {
    // This is the id of the JVM process hosting this server, sent back as decimal text.
    val pid = ManagementFactory.getRuntimeMXBean().pid
    call.respondText("$pid")
  }
  get("/openaboutda") {
    openSupportInformationPage.invoke()
    call.respondText("")
  }
}

fun Route.interInstanceIPCWebSocketRoutes() {
  val observeWidgetCommandsUseCase: ObserveWidgetCommandsUseCase by inject()
  val quitAppRequestUseCase: QuitAppRequestUseCase by inject()
  val openLogoutPage: OpenLogoutPage by inject()
  val openSupportInformationPage: OpenSupportInformationPage by inject()
  val hideAppNotificationUseCase: HideAppNotificationUseCase by inject()
  val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase by inject()
  val quitOrRestartBroadcastUseCase: QuitOrRestartBroadcastUseCase by inject()
  val deviceDataDao: DeviceDataDao by inject()

  val logger = KotlinLogging.logger {}
  // This handler is attached to the scope that collects incoming frames and logs whatever reaches
  // it from that job.
  val exceptionHandler = CoroutineExceptionHandler { _, exception ->
    logger.error(exception) { "An exception occurred in a incoming queues producer job" }
  }

  webSocket("/ipc") {
    // The flow drains the session's incoming channel and ends when the client closes. onCompletion
    // logs the disconnect whether the flow ended normally, by error or by cancellation.
    val incomingJob = incoming.receiveAsFlow()
      .onStart { logWebSocketConnected(logger, this@webSocket) }
      .onEach {
        handleInterInstanceFrame(
          it,
          this@webSocket,
          lazy { deviceDataDao },
          lazy { observeWidgetCommandsUseCase },
          lazy { quitAppRequestUseCase },
          lazy { openLogoutPage },
          lazy { openSupportInformationPage },
          logger,
        )
      }
      .onCompletion { logWebSocketDisconnected(logger, this@webSocket, lazy { deviceDataDao }) }
      .launchIn(CoroutineScope(this.coroutineContext + exceptionHandler))

    // The three jobs are launched in the session's context and run concurrently with the frame
    // collector.
    val jobHide = launch(coroutineContext) { handleHideNotification(hideAppNotificationUseCase, this@webSocket) }
    val jobAttention = launch(coroutineContext) { handleAttentionNotification(requestAttentionNotificationUseCase, this@webSocket) }
    val jobQuit = launch(coroutineContext) { handleQuitBroadcast(quitOrRestartBroadcastUseCase, this@webSocket) }

    // The session block stays open until all three jobs finish. Cancelling them when inbound
    // traffic ends ties the session's lifetime to the client's side of the connection.
    incomingJob.invokeOnCompletion {
      jobHide.cancel()
      jobAttention.cancel()
      jobQuit.cancel()
    }

    // This suspends the WebSocket handler; once it returns, Ktor ends the session.
    joinAll(jobHide, jobAttention, jobQuit)
  }
}
