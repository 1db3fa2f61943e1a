package org.nortador.core

import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocketRaw
import io.ktor.websocket.Frame
import java.io.BufferedReader
import java.nio.ByteOrder
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.nortador.agent.Agent
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.model.Message
import org.nortador.agent.model.intent
import org.nortador.core.audio.AudioEncoding
import org.nortador.core.audio.AudioFormat
import org.nortador.core.cloudclient.CloseReason
import org.nortador.core.cloudclient.FailureResponse
import org.nortador.core.cloudclient.OkhttpWebSocketSessionFactory
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.model.asRecord
import org.nortador.core.render.RenderAlert
import org.nortador.core.webagentrouter.WebAgentRouter
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The real client against the cloud stand-in (stubs/cloud/cloud_server.py).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CloudConnectionTest {
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var cloud: Process
    private val cloudLog = LinkedBlockingQueue<String>()

    private val intents = LinkedBlockingQueue<Intent>()
    private val helpAgent = object : Agent {
        override val agentName = "Help"
        override val agentVersion = "1.0.0"
        override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
            intents.put(intent)
            if (intent.intent == "BLOCKED") intentContext.renderBlocked("Not now")
        }
    }
    private val webMessages = LinkedBlockingQueue<Message>()
    private val browser = object : WebAgentRouter() {
        override val webAgentRouterContext: StateFlow<String?> =
            MutableStateFlow("""[{"name":"Tabs","version":"2.0","context":{"tabs":[]}}]""")

        override suspend fun receive(message: Message) = webMessages.put(message)
    }

    private val deviceId = "device-${System.nanoTime()}"

    private fun core() = Nortador.primary(
        "LINUX", "test device", "desktop", "1.0", emptyFlow(), deviceId, "alt",
        browser, MutableStateFlow(setOf(helpAgent.asRecord())), MutableStateFlow(ForegroundAgents(all = setOf("Help"))),
        emptyFlow()
    )

    @BeforeAll
    fun startCloud() {
        cloud = ProcessBuilder("python3", "stubs/cloud/cloud_server.py", port.toString()).redirectErrorStream(true).start()
        val output: BufferedReader = cloud.inputStream.bufferedReader()
        thread(isDaemon = true) { output.lineSequence().forEach(cloudLog::put) }
        while (cloudLog.poll(10, TimeUnit.SECONDS)?.startsWith("cloud stand-in on") == false) Unit
    }

    @AfterAll
    fun stopCloud() = cloud.destroy()

    @BeforeEach
    fun clear() {
        intents.clear()
        webMessages.clear()
        cloudLog.clear()
    }

    private fun type(line: String) = cloud.outputStream.run { write("$line\n".toByteArray()); flush() }

    private suspend fun ClientCore.connectWithToken(token: String?) = connect {
        url("ws://localhost:$port")
        token?.let { addHeader("authorization", "Bearer $it") }
    }

    private suspend fun ClientCore.awaitSpace() = withTimeout(20_000) {
        (connectionState.first { it.isSpaceContextAvailable() } as Connected).spaceId!!
    }

    @Test
    fun `connects, creates the space and routes a typed intent to the registered agent`() = runBlocking {
        val core = core()
        core.connectWithToken("token")
        assertTrue(core.awaitSpace().startsWith("space-"))

        type("intent Help HELP")

        assertEquals("HELP", intents.poll(10, TimeUnit.SECONDS)?.intent)
        core.disconnect()
    }

    @Test
    fun `an intent for a browser agent goes through the web agent router, and agents' renders reach the render stream`() = runBlocking {
        val core = core()
        val render = CompletableDeferred<RenderAlert>()
        core.launchCollect { if (it is RenderAlert) render.complete(it) }
        core.connectWithToken("token")
        core.awaitSpace()
        // The browser agent's context reaches the cloud after the space exists.
        val published = "[AGENT_CONTEXT_UPDATE] $deviceId: [{\"name\": \"Tabs\""
        while (cloudLog.poll(10, TimeUnit.SECONDS)?.startsWith(published) == false) Unit

        type("intent Tabs OPEN")
        type("intent Help BLOCKED")

        val message = webMessages.poll(10, TimeUnit.SECONDS)!!
        assertEquals("web/Tabs/2.0", message.destination)
        assertEquals("OPEN", message.intent.intent)
        assertEquals("Not now", withTimeout(10_000) { render.await() }.title)
        core.disconnect()
    }

    @Test
    fun `a speech session streams encrypted audio and ends with the final transcript`() = runBlocking {
        val core = core()
        core.connectWithToken("token")
        core.awaitSpace()
        type("say open the timer")
        val session = core.create(AudioFormat(16_000, 16, 1, AudioEncoding.LINEAR16, ByteOrder.LITTLE_ENDIAN, "en-US"))

        // The session needs the cloud's key, which is asked for once the space is ready.
        withTimeout(10_000) { while (runCatching { session.open() }.isFailure) delay(100) }
        repeat(3) { session.send(ByteArray(3200)) }
        session.close()

        val result = withTimeout(10_000) { session.state.first { it.hasResult } }.result!!
        assertEquals("open the timer", result.getOrThrow().value)
        core.disconnect()
    }

    @Test
    fun `a handshake without a token is refused with the status the token refresh reacts to`() = runBlocking {
        val core = core()
        core.connectWithToken(null)

        val cause = withTimeout(10_000) { core.connectionState.first { it is Connecting && it.cause != null } as Connecting }.cause
        assertEquals(403, (cause as FailureResponse).response.code)
        core.disconnect()
    }

    @Test
    fun `a close sent by the cloud ends the session with the cloud's code, while the cloud keeps the connection open`() {
        // Sends its close frame, then holds the connection until the client answers.
        val server = embeddedServer(Netty, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocketRaw("/") {
                    outgoing.send(Frame.Close(io.ktor.websocket.CloseReason(4000, "going away")))
                    awaitCancellation()
                }
            }
        }.start()
        try {
            runBlocking {
                val session = OkhttpWebSocketSessionFactory().webSocketSession {
                    url("ws://127.0.0.1:${server.resolvedConnectors().first().port}/")
                }
                assertEquals(CloseReason(4000, "going away"), withTimeout(5_000) { session.awaitClose() })
            }
        } finally {
            server.stop(0, 1000)
        }
    }

    private fun ClientCore.launchCollect(block: (org.nortador.core.render.Render) -> Unit) =
        (this as BaseClientCore).launch { renderStream.collect(block) }
}
