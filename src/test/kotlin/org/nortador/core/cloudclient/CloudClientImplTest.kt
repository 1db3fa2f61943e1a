package org.nortador.core.cloudclient

import io.github.bucket4j.Bandwidth
import io.github.bucket4j.Bucket
import java.io.IOException
import java.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.nortador.agent.model.Action
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Identity
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.core.router.CloudRouterImpl
import org.nortador.core.spacecontextservice.SpaceContextServiceImpl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class CloudClientImplTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val session = object : WebSocketSession {
        val sent = mutableListOf<String>()
        private val closed = CompletableDeferred<CloseReason>()
        override val incoming = MutableSharedFlow<String>()
        override suspend fun send(content: String) {
            sent += content
        }
        override suspend fun awaitClose() = closed.await()
        override fun close() {
            closed.complete(CloseReason(1000, "closed"))
        }
    }
    private var attempts = 0
    private var failures = 0
    private val client = CloudClientImpl({ if (++attempts <= failures) throw IOException("down") else session }, scope)

    @AfterEach
    fun stop() = scope.cancel()

    private suspend fun connected() = withTimeout(10.seconds) {
        client.connect { url("ws://localhost") }
        client.connectionState.first { it is Connected }
    }

    @Test
    fun `a failed connection is retried with a growing delay`() = runBlocking {
        failures = 2
        val start = TimeSource.Monotonic.markNow()

        connected()

        assertEquals(3, attempts)
        // 1 s after the first failure, 2 s after the second.
        assertTrue(start.elapsedNow() >= 3.seconds, "reconnected after ${start.elapsedNow()}")
    }

    @Test
    fun `frames above 128 KiB are refused before sending`() = runBlocking {
        connected()

        assertFailsWith<PayloadTooBigException> { client.send("a".repeat(128 * 1024 + 1)) }
        client.send("a".repeat(128 * 1024))
        assertEquals(listOf(128 * 1024), session.sent.map { it.length })
    }

    @Test
    fun `messages for other clients go to the cloud until the rate limit is reached`() = runBlocking<Unit> {
        connected()
        val service = SpaceContextServiceImpl(client, "LINUX", "PRIMARY", null, "test", Json { encodeDefaults = true }, MutableStateFlow("me"))
        val limiter = Bucket.builder().addLimit(Bandwidth.builder().capacity(1).refillIntervally(1, Duration.ofHours(1)).build()).build()
        val router = CloudRouterImpl(service, limiter = limiter)
        val message = Message("other/Timer/1.0", AgentOperation(RequestContext(Identity(), emptyMap(), "r1"), Action("PAUSE")))

        router.route(message, "me", "other")

        assertContains(session.sent.single(), "\"destination\":\"other/Timer/1.0\"")
        assertFailsWith<RateLimitingException> { router.route(message, "me", "other") }
    }
}
