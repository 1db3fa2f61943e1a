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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.engine.ApplicationEngine
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.time.Duration.Companion.hours
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatMutedPayload
import org.nortador.desktopapp.coresdk.chat.ChatTtsPayload
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.http.commands.action.BaseAction
import org.nortador.desktopapp.http.commands.impl.DisambiguationHandler
import org.nortador.desktopapp.http.commands.impl.KeyCombo
import org.nortador.desktopapp.http.commands.impl.LogBatch
import org.nortador.desktopapp.http.commands.impl.MessageSenderToCloud
import org.nortador.desktopapp.http.commands.impl.PlayChatTts
import org.nortador.desktopapp.http.commands.impl.SetChatContext
import org.nortador.desktopapp.http.commands.impl.SetChatMuted
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserSetForegroundService
import org.nortador.desktopapp.service.browser.SetForegroundParams
import org.nortador.desktopapp.service.browser.SetForegroundResult
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.Operation
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

/** The app's own server on a free port, driven by real HTTP and websocket clients. */
class HttpServerTest {
    private val calls = mutableListOf<String>()
    private var accessToken: String? = null
    private val hide = MutableSharedFlow<Unit>()
    private val attention = MutableSharedFlow<Unit>()
    private val operations = MutableSharedFlow<Operation>()
    private val connection = BrowserWebSocketConnectionStateFlow()
    private lateinit var upstream: JdkHttpServer
    private lateinit var server: ApplicationEngine
    private val client = HttpClient(CIO) { install(WebSockets) }
    private var port = 0

    /** Records each call of an interface method; answers null. */
    private inline fun <reified T> recorder(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
        if (m.declaringClass == Any::class.java) return@newProxyInstance if (m.name == "equals") proxy === args[0] else System.identityHashCode(proxy)
        calls += "${m.name}${args?.filter { it !is kotlin.coroutines.Continuation<*> }?.toList() ?: ""}"
        null
    } as T

    @BeforeTest
    fun start() {
        upstream = JdkHttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/workflows") {
                val body = """{"auth":"${it.requestHeaders.getFirst("Authorization")}","lang":"${it.requestHeaders.getFirst("Accept-Language")}"}"""
                it.sendResponseHeaders(200, body.length.toLong())
                it.responseBody.use { out -> out.write(body.toByteArray()) }
            }
            start()
        }
        port = ServerSocket(0).use { it.localPort }
        System.setProperty("config.override.serverPort", "$port")
        System.setProperty("config.override.serverHost", "127.0.0.1")
        System.setProperty("config.override.workflowsUrl", "http://127.0.0.1:${upstream.address.port}/workflows")
        val config = StageConfig(1.hours, Region.USA)
        val sender = BrowserSenderImpl(object : BrowserApplicationService by recorder() {
            override suspend fun openBrowserApplication() { calls += "openBrowser" }
        }, connection)
        val keyboard = object : KeyboardService by recorder() {
            override fun processCodes(codes: List<Int>) { if (codes.isEmpty()) error("no keys") else calls += "keys$codes" }
        }
        val chat = object : ChatHandler by recorder() {
            override fun setContext(chatContextPayload: ChatContextPayload) { calls += "$chatContextPayload" }
            override fun setMuted(chatMutedPayload: ChatMutedPayload) { calls += "$chatMutedPayload" }
            override fun playTts(chatTtsPayload: ChatTtsPayload) { calls += "$chatTtsPayload" }
        }
        val bookmarks = object : DisambiguationFromCEHandler {
            override val type = "bookmarks"
            override suspend fun handleDisambiguationRequest(requestId: String, elements: JsonArray) { calls += "$requestId$elements" }
        }
        startKoin {
            modules(module {
                single { config }
                single<DeviceDataDao> { object : DeviceDataDao by recorder() { override fun get() = DeviceData("device-1", "alt", "1.0") } }
                single { LogbackService() }
                single<BrowserConnectionState> { connection }
                single { BrowserWebSocketRateLimiter(connection, recorder<StatusDiagnosticEvents>()) }
                single<PersistentConfigDao> { object : PersistentConfigDao by recorder() { override fun get() = PersistentConfig(ProductType.SOLO) } }
                single<TokenDataDao> { object : TokenDataDao by recorder() { override fun get() = TokenData(accessToken, null, null, true) } }
                single { HttpClient(CIO) }
                single<LocalizationService> { object : LocalizationService by recorder() { override val localizationContextFlow = MutableStateFlow(LocalizationContext("es-ES", "UTC")) } }
                single<BrowserSetForegroundService> { object : BrowserSetForegroundService { override fun setForeground(params: SetForegroundParams) = SetForegroundResult.Error(params.title) } }
                single<ObserveWidgetCommandsUseCase> { recorder() }
                single<QuitAppRequestUseCase> { recorder() }
                single<OpenLogoutPage> { recorder() }
                single<OpenSupportInformationPage> { recorder() }
                single<HideAppNotificationUseCase> { object : HideAppNotificationUseCase by recorder() { override val notifyHideApp = hide } }
                single<RequestAttentionNotificationUseCase> { object : RequestAttentionNotificationUseCase by recorder() { override val notifyRequestAttention = attention } }
                single<QuitOrRestartBroadcastUseCase> { object : QuitOrRestartBroadcastUseCase by recorder() { override val operationFlow = operations } }
                single<BrowserSender> { sender }
                single<BrowserConnectionStateUpdater> {
                    object : BrowserConnectionStateUpdater {
                        override suspend fun onConnect() { connection.update(true); sender.sendPendingMessages() }
                        override fun onDisconnect() = connection.update(false)
                    }
                }
                single {
                    WebSocketCommandLocator(listOf(
                        BaseAction(listOf(KeyCombo(keyboard, sender), DisambiguationHandler(listOf(bookmarks)))),
                        LogBatch(get()),
                        MessageSenderToCloud(object : InternalBrowserAgent by recorder() { override suspend fun sendMessageToCloud(message: String) { calls += "cloud$message" } }),
                        SetChatContext(chat), SetChatMuted(chat), PlayChatTts(chat),
                    ))
                }
            })
        }
        server = HttpServer(config).start()
    }

    @AfterTest
    fun stop() {
        server.stop(0, 1000)
        upstream.stop(0)
        stopKoin()
        listOf("serverPort", "serverHost", "workflowsUrl").forEach { System.clearProperty("config.override.$it") }
    }

    private fun url(path: String) = "http://127.0.0.1:$port$path"

    private suspend fun socket(path: String) = client.webSocketSession(host = "127.0.0.1", port = port, path = path)

    private suspend fun DefaultClientWebSocketSession.next() = withTimeout(5000) { (incoming.receive() as Frame.Text).readText() }

    private suspend fun awaitCall(call: String) = withTimeout(5000) { while (call !in calls) kotlinx.coroutines.delay(20) }

    @Test
    fun `workflows are forwarded with the token, and bringtofront reaches the window service`() = runBlocking {
        assertEquals(HttpStatusCode.Unauthorized, client.post(url("/workflows")).status)
        accessToken = "tok"
        assertEquals("""{"auth":"Bearer tok","lang":"es-ES"}""", client.post(url("/workflows")).bodyAsText())
        val front = client.post(url("/bringtofront")) { contentType(ContentType.Application.Json); setBody("""{"title":"Docs"}""") }
        assertEquals("""{"type":"ERROR","kind":"Docs"}""", front.bodyAsText())
    }

    @Test
    fun `ipc routes and the ipc websocket`() = runBlocking {
        listOf("/bringdatofront", "/hideda", "/quitda", "/logoutda", "/openaboutda").forEach { client.get(url(it)) }
        assertEquals(
            listOf("pushCommand[${WidgetCommand.OPEN_NORTADOR}]", "pushCommand[${WidgetCommand.CLOSE_NORTADOR}]", "invoke", "invoke[false]", "invoke"),
            calls.toList()
        )
        assertEquals("${ProcessHandle.current().pid()}", client.get(url("/getdapid")).bodyAsText())
        calls.clear()
        val ipc = socket("/ipc")
        ipc.send(Frame.Text("not json"))
        ipc.send(Frame.Text("""{"command":"show_da"}"""))
        awaitCall("pushCommand[${WidgetCommand.OPEN_NORTADOR}]")
        hide.emit(Unit)
        assertEquals("""{"notification":"hiding"}""", ipc.next())
        attention.emit(Unit)
        assertEquals("""{"notification":"attention"}""", ipc.next())
        operations.emit(Operation.Quit)
        assertEquals("""{"notification":"quitting"}""", ipc.next())
        operations.emit(Operation.Restart)
        assertEquals("""{"notification":"restarting"}""", ipc.next())
    }

    @Test
    fun `browser websocket commands answer through their callbacks`() = runBlocking {
        val browser = socket("/")
        browser.send(Frame.Text("""{"name":"action","params":{"action":"keyCombo","keys":[17,84],"requestId":"r1"}}"""))
        assertEquals("""{"requestId":"r1","status":true,"errorReason":null}""", browser.next())
        assertTrue("keys[17, 84]" in calls)
        browser.send(Frame.Text("""{"name":"action","params":{"action":"keyCombo","keys":[],"requestId":"r2"}}"""))
        assertEquals("""{"requestId":"r2","status":false,"errorReason":"no keys"}""", browser.next())
        browser.send(Frame.Text("""{"name":"action","params":{"action":"disambiguation","type":"bookmarks","requestId":"d1","items":[{"title":"a","url":"u"}]}}"""))
        browser.send(Frame.Text("""{"name":"setChatMuted","params":{"muted":true}}"""))
        browser.send(Frame.Text("""{"name":"playChatTts","params":{"content":"hola"}}"""))
        browser.send(Frame.Text("""{"name":"setChatContext","params":{"chatSessionId":"s1","isOpen":true}}"""))
        browser.send(Frame.Text("""{"name":"messageToCloud","params":{"destination":"x"}}"""))
        browser.send(Frame.Text("""{"name":"logBatch","params":{"logs":[{"level":"info","message":"from the extension"}]}}"""))
        awaitCall("""cloud{"destination":"x"}""")
        assertTrue(calls.containsAll(listOf(
            """d1[{"title":"a","url":"u"}]""", "ChatMutedPayload(muted=true)", "ChatTtsPayload(content=hola)",
            "ChatContextPayload(chatSessionId=s1, isOpen=true)"
        )), "$calls")
        assertEquals("""{"CE":true,"mode":"solo"}""", client.get(url("/health")).bodyAsText())
    }

    @Test
    fun `a message kept while the browser is away still reaches it once it connects, after an earlier resend found it away`() = runBlocking {
        val sender = GlobalContext.get().get<BrowserSender>()
        val delivered = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { sender.dataFlow.first() } }
        sender.sendToBrowser("""{"name":"pending"}""")
        sender.sendPendingMessages()
        socket("/")
        assertEquals("""{"name":"pending"}""", delivered.await())
    }

    @Test
    fun `bad json and unknown commands are dropped without closing the socket`() = runBlocking {
        val browser = socket("/")
        browser.send(Frame.Text("{"))
        browser.send(Frame.Text("""{"name":"noSuchCommand","params":{"requestId":"x"}}"""))
        browser.send(Frame.Text("""{"name":"action","params":{"action":"noSuchAction","requestId":"y"}}"""))
        browser.send(Frame.Text("""{"name":"action","params":{"action":"keyCombo","keys":[10],"requestId":"r3"}}"""))
        assertEquals("""{"requestId":"r3","status":true,"errorReason":null}""", browser.next())
    }

    @Test
    fun `the browser websocket refuses connections over the rate limit`() = runBlocking {
        repeat(10) { socket("/") }
        assertFailsWith<Exception> { socket("/") }
        assertTrue(calls.any { it.startsWith("browserConnected") })
    }
}
