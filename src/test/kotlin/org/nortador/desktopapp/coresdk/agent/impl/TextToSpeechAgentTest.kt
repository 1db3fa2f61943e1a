package org.nortador.desktopapp.coresdk.agent.impl

import java.net.ServerSocket
import java.net.Socket
import javax.sound.sampled.AudioSystem
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.nortador.agent.ActionImpl
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayable
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableState
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl
import org.nortador.sharedui.viewmodels.usecases.TextToSpeechPlayRequest

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TextToSpeechAgentTest {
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

    private fun repository(token: String?) = TextToSpeechRepositoryImpl(NortadorTtsImpl(baseUrl = "http://127.0.0.1:$port"), { token }, { "en-US" })

    /**
     * The sound card: these machines have none, so the audio is checked and the playback only recorded.
     */
    private class Speaker(override val text: String, audio: ByteArray) : TextToSpeechPlayable {
        val frames = AudioSystem.getAudioInputStream(audio.inputStream()).frameLength
        override val state = MutableStateFlow<TextToSpeechPlayableState>(object : TextToSpeechPlayableState.Ready {})
        override suspend fun play() { state.value = object : TextToSpeechPlayableState.Playing {} }
        override suspend fun interrupt() { state.value = object : TextToSpeechPlayableState.Interrupted {} }
    }

    @Test
    fun `SPEAK fetches speech from the TTS service and plays it, showing the text or its stand-in, and INTERRUPT stops it`() = runBlocking<Unit> {
        val speakers = MutableStateFlow(listOf<Speaker>())
        val player = TextToSpeechPlayerImpl(object : TextToSpeechPlayableFactory {
            override suspend fun get(text: String) = Speaker(text, repository("token").get(text).data).also { speakers.value += it }
        })
        val agent = TextToSpeechAgent(player)
        val shown = async(start = CoroutineStart.UNDISPATCHED) { agent.textToSpeechRequests.take(2).toList() }
        fun speak(params: String) = ActionImpl("SPEAK", Json.parseToJsonElement(params).jsonObject)

        agent.handleAction(speak("""{"text":"Hello class"}"""), RecordingContext("r1"))
        withTimeout(10_000) { while (!player.isPlaying) delay(20) }
        val speaker = speakers.value.single()
        assertEquals("hello class", speaker.text)
        assertTrue(speaker.frames > 0)

        agent.handleAction(speak("""{"text":"Goodbye","renderOption":{"type":"RENDER_ALT","text":"Bye!"}}"""), RecordingContext("r2"))
        agent.handleAction(speak("""{"text":"Quietly","renderOption":{"type":"NO_RENDER"}}"""), RecordingContext("r3"))
        assertEquals(listOf(TextToSpeechPlayRequest("Hello class", "r1"), TextToSpeechPlayRequest("Bye!", "r2")), shown.await())

        agent.handleAction(ActionImpl("interrupt"), RecordingContext())
        assertTrue(!player.isPlaying)
        assertTrue(speakers.value.none { it.state.value is TextToSpeechPlayableState.Playing })
        assertThrows<NullPointerException> { agent.handleAction(ActionImpl("SPEAK"), RecordingContext()) }
    }

    @Test
    fun `speech needs a signed-in user and some text`() = runBlocking<Unit> {
        assertThrows<IllegalStateException> { repository(null).get("hello") }
        assertThrows<IllegalStateException> { repository("token").get("   ") }
    }
}
