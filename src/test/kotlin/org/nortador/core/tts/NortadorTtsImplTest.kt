package org.nortador.core.tts

import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NortadorTtsImplTest {
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var server: Process

    @BeforeAll
    fun startStandIn() {
        server = ProcessBuilder("python3", "stubs/tts/tts_server.py", port.toString())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        repeat(50) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return else Thread.sleep(100) }
    }

    @AfterAll
    fun stopStandIn() = server.destroy()

    @Test
    fun `synthesize returns playable audio from the service`() = runBlocking {
        val response = NortadorTtsImpl(baseUrl = "http://127.0.0.1:$port")
            .synthesize(authorization = "token", text = "hello world", languageTag = "en-US")

        assertTrue(response.isSuccess, response.message)
        val audio = AudioSystem.getAudioInputStream(Base64.getDecoder().decode(response.data!!.audioContent).inputStream())
        assertTrue(audio.frameLength > 0)
    }
}
