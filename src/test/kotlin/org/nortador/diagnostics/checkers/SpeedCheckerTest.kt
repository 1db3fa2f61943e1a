package org.nortador.diagnostics.checkers

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.nortador.diagnostics.network.HttpClientBuilder
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SpeedCheckerTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"
    private val clients = object : HttpClientBuilder {
        override fun getClient(timeoutMs: Long) = HttpClient(CIO) {
            install(HttpTimeout) { requestTimeoutMillis = timeoutMs; connectTimeoutMillis = timeoutMs }
        }
    }

    @AfterAll
    fun stop() = server.stop(0)

    @Test
    fun `answer under the threshold is ok`() = runBlocking {
        assertTrue(SpeedChecker(3000, 5000, clients, url).check().isOk)
    }

    @Test
    fun `answer at or above the threshold is reported as slow`() = runBlocking {
        val result = SpeedChecker(0, 5000, clients, url).check()
        assertFalse(result.isOk)
        assertEquals(0, result.errorIndex)
    }

    @Test
    fun `no connection is reported as a connection error`() = runBlocking {
        val closedPort = ServerSocket(0).use { it.localPort }
        val result = SpeedChecker(3000, 5000, clients, "http://127.0.0.1:$closedPort/").check()
        assertFalse(result.isOk)
        assertEquals(1, result.errorIndex)
    }
}
