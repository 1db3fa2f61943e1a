package org.nortador.desktopapp.http.routes

import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.webSocket
import java.lang.management.ManagementFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import mu.KotlinLogging
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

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
    openLogoutPage(false)
    call.respondText("")
  }
  get("/getdapid") {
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
  val exceptionHandler = CoroutineExceptionHandler { _, exception ->
    logger.error(exception) { "An exception occurred in a incoming queues producer job" }
  }

  webSocket("/ipc") {
    incoming.receiveAsFlow()
      .onStart { logIncomingStart(logger, this@webSocket) }
      .onEach {
        handleIncomingMessage(
          deviceDataDao,
          this@webSocket,
          observeWidgetCommandsUseCase,
          quitAppRequestUseCase,
          openLogoutPage,
          openSupportInformationPage,
          logger,
          it
        )
      }
      .onCompletion { handleIncomingCompletion(deviceDataDao, logger, this@webSocket, it) }
      .launchIn(CoroutineScope(this.coroutineContext + exceptionHandler))

    val jobHide = launch(coroutineContext) { handleHideNotification(hideAppNotificationUseCase, this@webSocket) }
    val jobAttention = launch(coroutineContext) { handleAttentionNotification(requestAttentionNotificationUseCase, this@webSocket) }
    val jobQuit = launch(coroutineContext) { handleQuitBroadcast(quitOrRestartBroadcastUseCase, this@webSocket) }

    joinAll(jobHide, jobAttention, jobQuit)
  }
}
