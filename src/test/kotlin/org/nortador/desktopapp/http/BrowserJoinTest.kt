package org.nortador.desktopapp.http

import com.sun.net.httpserver.HttpServer as JdkHttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.engine.ApplicationEngine
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.core.ClientCore
import org.nortador.core.isSpaceContextAvailable
import org.nortador.core.render.RenderAlert
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.desktopAppModule
import org.nortador.desktopapp.startupModule
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

/**
 * The browser extension's side of the program as the desktop module joins it: the app's own server,
 * the browser agent and the connection state, the extension played by a websocket client and the
 * cloud by its stand-in (stubs/cloud/cloud_server.py).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BrowserJoinTest {
    private val port = ServerSocket(0).use { it.localPort }
    private val cloudPort = ServerSocket(0).use { it.localPort }
    private lateinit var cloud: Process
    private val cloudLog = LinkedBlockingQueue<String>()
    private lateinit var server: ApplicationEngine
    private lateinit var upstream: JdkHttpServer
    private val client = HttpClient(CIO) { install(WebSockets) }

    @BeforeAll
    fun start() {
        cloud = ProcessBuilder("python3", "stubs/cloud/cloud_server.py", "$cloudPort").redirectErrorStream(true).start()
        thread(isDaemon = true) { cloud.inputStream.bufferedReader().lineSequence().forEach(cloudLog::put) }
        while (cloudLog.poll(10, TimeUnit.SECONDS)?.startsWith("cloud stand-in on") == false) Unit
        System.setProperty("config.override.serverPort", "$port")
        upstream = JdkHttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/workflows") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("ok".toByteArray()) } }
            start()
        }
        System.setProperty("config.override.workflowsUrl", "http://localhost:${upstream.address.port}/workflows")
        val dataDir = Files.createTempDirectory("datadir").toFile()
        dataDir.resolve("mm-desktop-preferences.json").writeText("""{"region":"USA","locale":"en-US"}""")
        startKoin { modules(startupModule) }
        getKoin().setProperty("appname", "desktopapp-test")
        getKoin().setProperty("datadir", dataDir.path)
        loadKoinModules(listOf(desktopAppModule, soloAppUiModule))
        server = getKoin().get<HttpServer>().start()
    }

    @AfterAll
    fun stop() {
        server.stop(0, 1000)
        upstream.stop(0)
        cloud.destroy()
        stopKoin()
        listOf("serverPort", "workflowsUrl").forEach { System.clearProperty("config.override.$it") }
    }

    private suspend fun get(path: String) = client.get("http://localhost:$port$path")

    private suspend fun awaitNoExtension() = withTimeout(5_000) { while (get("/health").bodyAsText() != """{"CE":false,"mode":"solo"}""") delay(50) }

    // The app keeps one connection state, so a test's extension connects only after the previous one's
    // disconnect is handled; a late disconnect would otherwise hold back the new one's first action.
    private suspend fun extension(): DefaultClientWebSocketSession {
        awaitNoExtension()
        return client.webSocketSession(host = "localhost", port = port, path = "/")
    }

    private suspend fun DefaultClientWebSocketSession.next() = withTimeout(10_000) { (incoming.receive() as Frame.Text).readText() }

    private suspend fun HttpResponse.text() = "$status ${bodyAsText()}"

    @Test
    fun `ping, and health with the extension's connection and the product`() = runBlocking {
        assertEquals("pong", get("/ping").bodyAsText())
        val extension = extension()
        assertTrue(""""action":"logout"""" in extension.next())
        assertEquals("""{"CE":true,"mode":"solo"}""", get("/health").bodyAsText())
        extension.close()
        awaitNoExtension()
    }

    @Test
    fun `workflows are forwarded only with a token, and bringtofront needs Windows`() = runBlocking {
        val tokens = getKoin().get<TokenDataDao>()
        assertEquals(HttpStatusCode.Unauthorized, client.post("http://localhost:$port/workflows").status)
        tokens.updateTokens("token", null, null, true)
        assertEquals("200 OK ok", client.post("http://localhost:$port/workflows").text())
        tokens.clear()
        val front = client.post("http://localhost:$port/bringtofront") { contentType(ContentType.Application.Json); setBody("""{"title":"Docs"}""") }
        assertEquals("500 Internal Server Error Error processing request", front.text())
    }

    @Test
    fun `another instance brings the widget to front and asks the pid`() = runBlocking {
        val commands = getKoin().get<ObserveWidgetCommandsUseCase>()
        val command = launch { assertEquals(WidgetCommand.OPEN_NORTADOR, commands.commandFlow.first()) }
        yield()
        get("/bringdatofront")
        withTimeout(5_000) { command.join() }
        assertEquals("${ProcessHandle.current().pid()}", get("/getdapid").bodyAsText())
    }

    @Test
    fun `the extension's commands reach the agent, and a browser intent from the cloud reaches the extension as an action, or is blocked`() = runBlocking {
        val extension = extension()
        extension.next()
        extension.send(Frame.Text("""{"name":"setContext","params":{"context":[{"name":"BrowserAgent","version":"2.0.0",
            "context":{"focus":true,"tabs":[{"active":true,"agentName":"web","title":"Mail","tabId":7,"version":"1.0.0","url":"https://mail.example","lastFocused":true}]}}]}}"""))
        extension.send(Frame.Text("""{"name":"action","params":{"action":"keyCombo","keys":[],"requestId":"k1"}}"""))
        assertEquals("""{"requestId":"k1","status":true,"errorReason":null}""", extension.next())
        val agent = getKoin().get<InternalBrowserAgent>() as BrowserAgent
        withTimeout(5_000) { while (agent.browserContext == null) delay(50) }
        val core = getKoin().get<ClientCore>()
        val renders = LinkedBlockingQueue<RenderAlert>()
        val rendering = launch(Dispatchers.Default) { core.renderStream.collect { if (it is RenderAlert) renders.put(it) } }
        core.connect { url("ws://localhost:$cloudPort"); addHeader("authorization", "Bearer token") }
        withTimeout(20_000) { core.connectionState.first { it.isSpaceContextAvailable() } }

        type("intent web/BrowserAgent CLOSE_CURRENT_TAB")
        assertTrue(""""tabIds":[7]""" in extension.next())
        type("""intent web/BrowserAgent NAVIGATE_TAB {"tab_direction": "next"}""")
        assertEquals(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND, renders.poll(10, TimeUnit.SECONDS)?.title)
        rendering.cancel()
        core.disconnect()
        extension.close()
    }

    @Test
    fun `an input focused in the browser turns on web transcription mode, and the avatar says so`() = runBlocking {
        val avatar = getKoin().get<AvatarViewModel>()
        val extension = extension()
        extension.next()
        extension.send(Frame.Text("""{"name":"setContext","params":{"context":[{"name":"BrowserAgent","version":"2.0.0","context":{"focus":true,"inputFocused":true,"tabs":[]}}]}}"""))
        withTimeout(5_000) { avatar.avatarState.first { it.baseAvatarStateData.nortadorTranscript == richText { t(Strings.WEB_TRANSCRIPTION_MODE_ACTIVE) } } }
        assertTrue(getKoin().get<ObserveTranscriptionModeUseCase>().isInInputTranscriptionModeState.value)
        extension.close()
    }

    private fun type(line: String) = cloud.outputStream.run { write("$line\n".toByteArray()); flush() }
}
