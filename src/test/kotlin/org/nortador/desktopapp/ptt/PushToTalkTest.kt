package org.nortador.desktopapp.ptt

import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlin.math.sin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import org.nortador.agent.KeyEventAction
import org.nortador.core.Nortador
import org.nortador.core.isSpaceContextAvailable
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import kotlin.test.assertFalse

/**
 * Silence detection of a push-to-talk session, on a WAV file through the PortAudio stand-in and the
 * cloud stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PushToTalkTest {
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var cloud: Process
    private val cloudLog = LinkedBlockingQueue<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @BeforeAll
    fun startCloud() {
        // The manager opens the microphone on the UI dispatcher; no JavaFX toolkit runs here.
        Dispatchers.setMain(Dispatchers.Default)
        cloud = ProcessBuilder("python3", "stubs/cloud/cloud_server.py", port.toString()).redirectErrorStream(true).start()
        thread(isDaemon = true) { cloud.inputStream.bufferedReader().lineSequence().forEach(cloudLog::put) }
        while (cloudLog.poll(10, TimeUnit.SECONDS)?.startsWith("cloud stand-in on") == false) Unit
    }

    @AfterAll
    fun stop() {
        scope.cancel()
        cloud.destroy()
        Dispatchers.resetMain()
    }

    private fun writeTone(file: File, seconds: Int, amplitude: Int = 8000) {
        val samples = ShortArray(16000 * seconds) { (amplitude * sin(2 * Math.PI * 440 * it / 16000)).toInt().toShort() }
        val bytes = samples.toLittleEndianByteArray()
        val format = AudioFormat(16000f, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), format, samples.size.toLong()), AudioFileFormat.Type.WAVE, file)
    }

    private val noRemoteFlags = object : FeatureFlagsService {
        override suspend fun fetch(): RemoteConfigFlags = error("offline")
        override fun serialize(remoteConfigFlags: RemoteConfigFlags) = error("offline")
        override fun deserialize(serializedFeatureFlags: String) = error("offline")
    }
    private val noStoredFlags = object : EncryptedFeatureFlagsDao {
        override fun get(): EncryptedFeatureFlags? = null
        override fun update(encryptedFeatureFlags: EncryptedFeatureFlags) = encryptedFeatureFlags
    }
    private val commandMode = object : ObserveTranscriptionModeUseCase {
        override val isInNotesTranscriptionModeState = MutableStateFlow(false)
        override val isInInputTranscriptionModeState = MutableStateFlow(false)
        override fun isInTranscriptionMode() = false
        override fun isInNotesTranscriptionMode() = false
        override fun isInInputTranscriptionMode() = false
        override suspend fun toggleNotesTranscriptionMode() = false
        override suspend fun setNotesTranscriptionMode(enabled: Boolean) = false
        override suspend fun toggleInputTranscriptionMode() = false
        override suspend fun setInputTranscriptionMode(enabled: Boolean) = false
    }

    @Test
    fun `a press that recorded only silence leaves push-to-talk working`(@TempDir dir: File) = runBlocking {
        val wav = File(dir, "silence.wav").also { writeTone(it, 3, amplitude = 0) }
        System.setProperty("portaudio.wav", wav.path)
        DefaultAudioStreamAdapter.initialize()
        val core = Nortador.primary(
            "LINUX", "test device", "desktop", "1.0", emptyFlow(), "device-${System.nanoTime()}", "alt",
            null, MutableStateFlow(emptySet()), MutableStateFlow(ForegroundAgents()), emptyFlow(),
        )
        core.connect { url("ws://localhost:$port"); addHeader("authorization", "Bearer token") }
        withTimeout(20_000) { core.connectionState.first { it.isSpaceContextAvailable() } }
        delay(1_500)
        val failure = CompletableDeferred<Throwable>()
        val remoteConfig = RemoteConfig(noRemoteFlags, noStoredFlags)
        val keys = MutableSharedFlow<KeyEvent>()
        val manager = SpeechSessionManager(
            { core }, keys, MutableStateFlow(LocalizationContext("en-US", "UTC")), DefaultAudioStreamAdapter,
            MutableStateFlow(true), MutableStateFlow(true), commandMode, remoteConfig,
            SpeechListenerLocator(mapOf(false to NoOpSpeechListener(), true to NoOpSpeechListener()), remoteConfig),
            CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, t -> failure.complete(t) }),
        )
        withTimeout(5_000) { while (keys.subscriptionCount.value == 0) delay(10) }

        keys.emit(KeyEvent(KeyEventAction.Down, KeyCode.MIC))
        withTimeout(5_000) { manager.isListening().first { it } }
        delay(1_500)
        keys.emit(KeyEvent(KeyEventAction.Up, KeyCode.MIC))
        withTimeout(5_000) { manager.isListening().first { !it } }

        keys.emit(KeyEvent(KeyEventAction.Down, KeyCode.MIC))
        withTimeout(5_000) { manager.isListening().first { it } }
        keys.emit(KeyEvent(KeyEventAction.Up, KeyCode.MIC))
        assertFalse(failure.isCompleted)
        core.disconnect()
    }
}
