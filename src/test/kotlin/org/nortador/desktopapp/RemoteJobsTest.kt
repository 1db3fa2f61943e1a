package org.nortador.desktopapp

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.hid4java.event.HidServicesEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIf
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.isSpaceContextAvailable
import org.nortador.core.model.ForegroundAgents
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.ContextMessage
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor.Companion.CENTER_BUTTON
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor.Companion.CHAT
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor.Companion.DPAD_UP
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor.Companion.MIC
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor.Companion.RELEASE
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl.USBMonitoringEvent
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.toLittleEndianByteArray
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.view.javafx.adapters.AccessibilityPermissionsRestartReminderUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.service.TranscriptionModeService
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.stubs.dongle.StandInHidDevice
import org.nortador.stubs.dongle.StandInUsbDevice
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import org.nortador.agent.KeyEventAction.Down
import org.nortador.agent.KeyEventAction.Up

/**
 * The remote jobs through the Koin modules the program loads, on the stand-in dongle and remote and the
 * cloud and REST stand-ins. The USB library is Java 23 code, so the dongle's own tests run on a
 * Java 23 or newer test JVM; the remote's HID reports need no USB library.
 */
class RemoteJobsTest {
    companion object {
        @JvmStatic
        fun usbLibraryLoads() = Runtime.version().feature() >= 23
    }

    @TempDir
    lateinit var dir: File
    private val received = LinkedBlockingQueue<String>()
    private val processes = mutableListOf<Process>()

    private fun agent(name: String, short: Set<KeyCode>, long: Set<KeyCode> = emptySet()) = object : DesktopAppAgent {
        override val agentName = name
        override var agentVersion = "1"
        override val managedShortPressKeyCodes = short
        override val managedLongPressKeyCodes = long
        override suspend fun handleKeyEvent(event: KeyEvent) = received.put("$name short ${event.keyAction} ${event.keyCode}")
        override suspend fun handleLongPressEvent(event: KeyEvent) = received.put("$name long ${event.keyCode}")
    }

    /**
     * A test agent for the remote's keys, and the use cases that the ui region has not bound to
     * their types yet.
     */
    private val testModule = module {
        single { agent("pad", setOf(KeyCode.UP, KeyCode.SELECT), setOf(KeyCode.CHAT)) } bind DesktopAppAgent::class
        single<AccessibilityPermissionsRestartReminderUseCase> { get<AccessibilityPermissionsRestartReminderUseCaseImpl>() }
        single<ObserveUserInputErrorEvents> { get<ObserveUserInputErrorEventsImpl>() }
        single<ObserveWidgetCommandsUseCase> { get<ObserveWidgetCommandsUseCaseImpl>() }
        single<TranscriptionModeService> { get<TranscriptionModeServiceImpl>() }
    }

    private fun start(vararg more: Module): Koin = startKoin {
        properties(mapOf("datadir" to dir.path, "appname" to "desktopapp-test"))
        modules(startupModule, desktopAppModule, org.nortador.desktopapp.view.javafx.soloAppUiModule, testModule, *more)
    }.koin.also { it.get<RegionDao>().update(Region.USA) }

    private fun standIn(vararg args: String): Process {
        val process = ProcessBuilder("python3", *args).redirectErrorStream(true).start().also(processes::add)
        process.inputStream.bufferedReader().readLine()
        return process
    }

    @AfterEach
    fun stop() {
        stopKoin()
        processes.forEach(Process::destroy)
        listOf("portaudio.wav", "config.override.cloudUrl", "config.override.rcuFirmwareVersionUrl",
            "config.override.dongleFirmwareVersionUrl").forEach(System::clearProperty)
    }

    private fun next() = received.poll(5, TimeUnit.SECONDS)

    @Test
    @EnabledIf("usbLibraryLoads")
    fun `the dongle is attached, read, buzzed and detached, without it the receiver shows disconnected`() = runBlocking {
        val koin = start()
        val usb = koin.get<USBProvider>() as USBProviderImpl
        val connected = koin.get<ObserveDongleConnectionStateUseCase>().isDongleConnected
        assertTrue(usb.register())
        assertFalse(connected.value)

        val dongle = StandInUsbDevice(0x2B0D, 0x0003, "SERIAL-1")
        usb.processMonitoringEvent(USBMonitoringEvent(dongle, true))
        withTimeout(5_000) { connected.first { it } }
        val info = koin.get<USBRemoteInfoProvider>()
        assertEquals("1.2" to "3", info.getDongleSpecs()!!.let { it.hardwareVersion.version to it.firmwareVersion.version })
        assertEquals("2.1" to "1.0.4.2", info.getRemoteSpecs()!!.let { it.hardwareVersion.version to it.firmwareVersion.version })
        assertEquals("0C:1A:2B:3C:4D:5E", info.getDongleMacAddress())
        assertEquals(RemoteStatus.Working, usb.verifyRemote())

        val battery = koin.get<ObserveRcuBatteryLevelUseCase>()
        (battery as Hook).run()
        assertEquals(87, withTimeout(5_000) { battery.batteryLevel.first { it != null } })
        assertFalse(battery.isLowLevel.value)

        koin.get<BuzzRemoteUseCase>()()
        withTimeout(5_000) { while (dongle.buzzCount == 0) delay(20) }

        usb.processMonitoringEvent(USBMonitoringEvent(dongle, false))
        withTimeout(5_000) { connected.first { !it } }
        assertNull(usb.usbStaticRemoteInfoProvider.dongleSpecs())
    }

    @Test
    @EnabledIf("usbLibraryLoads")
    fun `dongle version bytes of 128 and above show as unsigned numbers`() = runBlocking {
        val koin = start()
        val usb = koin.get<USBProvider>() as USBProviderImpl
        assertTrue(usb.register())
        val dongle = StandInUsbDevice(0x2B0D, 0x0003, "SERIAL-1", dongleFirmware = 200, dongleHardware = 128 to 255)
        usb.processMonitoringEvent(USBMonitoringEvent(dongle, true))
        withTimeout(5_000) { koin.get<ObserveDongleConnectionStateUseCase>().isDongleConnected.first { it } }
        val specs = koin.get<USBRemoteInfoProvider>().getDongleSpecs()!!
        assertEquals("128.255" to "200", specs.hardwareVersion.version to specs.firmwareVersion.version)
    }

    @Test
    fun `remote reports and keyboard-hook keys reach the agents as short and long presses`() {
        val koin = start()
        val remote = attachRemote(koin)

        // A pad key goes to the focused agent that handles it.
        remote.press(DPAD_UP)
        Thread.sleep(150)
        remote.press(RELEASE)
        assertEquals(listOf("pad short Down UP", "pad short Up UP"), listOf(next(), next()))
        // Held past a second, CHAT is a long press, and its release no short one.
        remote.press(CHAT)
        Thread.sleep(1300)
        remote.press(RELEASE)
        assertEquals("pad long CHAT", next())

        // The keyboard hook maps the keys it knows; the others are dropped.
        val hook = koin.get<NativeButtonProvider>() as NativeHookButtonProvider
        runBlocking {
            hook.processEvent(NativeHookButtonProvider.NativeKeyStrokeEvent(NativeKeyEvent.VC_A, Down))
            hook.processEvent(NativeHookButtonProvider.NativeKeyStrokeEvent(NativeKeyEvent.VC_ENTER, Up))
        }
        assertEquals("pad short Up SELECT", next())
        assertNull(received.poll(300, TimeUnit.MILLISECONDS))
    }

    /**
     * The key processor runs, the pad agent has the focus and the remote is attached.
     */
    private fun attachRemote(koin: Koin = start()): StandInHidDevice {
        koin.get<KeyEventProcessor>().start()
        koin.get<AgentRepository>().updateAgentData(listOf(object : ContextMessage {
            override val name = "pad"
            override val version = "1"
            override val focus = true
        }))
        return StandInHidDevice(0x2B0D, 0x0003, 3, "SERIAL-1")
            .also { koin.get<HidVendorEventsController>().hidDeviceAttached(HidServicesEvent(it)) }
    }

    @Test
    fun `a key held when the remote is unplugged is released`() {
        val remote = attachRemote()
        remote.press(CENTER_BUTTON)
        assertEquals("pad short Down SELECT", next())
        remote.unplug()
        assertEquals("pad short Up SELECT", next())
    }

    @Test
    fun `a repeating key pressed and released back to back gives one Down then one Up`() {
        val remote = attachRemote()
        // A race each time, so it is run often enough to be seen.
        repeat(50) {
            remote.press(DPAD_UP)
            remote.press(RELEASE)
            assertEquals(listOf("pad short Down UP", "pad short Up UP"), listOf(next(), next()))
        }
        // No repeat follows the release (the first one would come after 500 ms).
        assertNull(received.poll(700, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `MIC down streams the WAV microphone to the cloud, MIC up closes the session and the transcript comes back`() = runBlocking {
        // The manager opens the microphone on the UI dispatcher; no JavaFX toolkit runs here.
        Dispatchers.setMain(Dispatchers.Default)
        val port = ServerSocket(0).use { it.localPort }
        val cloud = standIn("stubs/cloud/cloud_server.py", "$port")
        val cloudLog = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { cloud.inputStream.bufferedReader().lineSequence().forEach(cloudLog::put) }
        System.setProperty("portaudio.wav", File(dir, "utterance.wav").also { writeTone(it) }.path)
        DefaultAudioStreamAdapter.initialize()

        val core = Nortador.primary(
            "LINUX", "test device", "desktop", "1.0", emptyFlow(), "device-${System.nanoTime()}", "alt",
            null, MutableStateFlow(emptySet()), MutableStateFlow(ForegroundAgents()), emptyFlow(),
        )
        val koin = start(module { single<ClientCore> { core } })
        core.connect { url("ws://localhost:$port"); addHeader("authorization", "Bearer token") }
        withTimeout(20_000) { core.connectionState.first { it.isSpaceContextAvailable() } }
        delay(1_500)
        cloud.outputStream.run { write("say open the timers\n".toByteArray()); flush() }

        koin.get<KeyEventProcessor>().start()
        val listening = koin.get<ObserveListeningUseCase>().isListening()
        val remote = StandInHidDevice(0x2B0D, 0x0003, 3, "SERIAL-1")
        koin.get<HidVendorEventsController>().hidDeviceAttached(HidServicesEvent(remote))
        withTimeout(5_000) { koin.get<ObserveDongleConnectionStateUseCase>().isDongleConnected.first { it } }

        val transcript = async { withTimeout(20_000) { core.transcriptionStream.first { it.text == "open the timers" } } }
        remote.press(MIC)
        withTimeout(5_000) { listening.first { it } }
        delay(1_200)
        remote.press(RELEASE)
        transcript.await()
        withTimeout(5_000) { listening.first { !it } }
        val end = generateSequence { cloudLog.poll(5, TimeUnit.SECONDS) }.first { it.contains("[UTT_AUDIO_STREAM] end") }
        assertTrue(Regex("after (\\d+) frames").find(end)!!.groupValues[1].toInt() >= 5, end)
        core.disconnect()
        Dispatchers.resetMain()
    }

    @Test
    @EnabledIf("usbLibraryLoads")
    fun `newer firmware from the REST stand-in is downloaded, offered and written to the remote`() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        val data = File(dir, "rest").apply { File(this, "firmware").mkdirs() }
        val image = "123456789".toByteArray()
        File(data, "firmware/rcu-1.0.5.0.bin").writeBytes(image)
        File(data, "firmware/rcu.json").writeText(
            """{"SoloRCUHardware": [{"2.1": {"Version": "1.0.5.0", "FileName": "rcu-1.0.5.0.bin",""" +
                """ "URL": "http://localhost:$port/firmware/rcu-1.0.5.0.bin"}}, {"3.0": {"Version": "9.0", "FileName": "x.bin", "URL": "http://localhost:$port/x"}}]}"""
        )
        File(data, "firmware/dongle.json").writeText("""{"SoloDongleHardware": [{"1.2": {"Version": "3", "FileName": "d.bin", "URL": "http://localhost:$port/d"}}]}""")
        standIn("stubs/rest/rest_server.py", "$port", data.path)
        System.setProperty("config.override.rcuFirmwareVersionUrl", "http://localhost:$port/firmware/rcu.json")
        System.setProperty("config.override.dongleFirmwareVersionUrl", "http://localhost:$port/firmware/dongle.json")

        val dongle = StandInUsbDevice(0x2B0D, 0x0003, "SERIAL-1")
        // The USB library finds no device here: the stand-in is the one it would report attached.
        val koin = start(module {
            single<USBProvider> { object : USBProvider by get<USBProviderImpl>() { override fun getAttachedDongle() = dongle } }
        })
        val usb = koin.get<USBProviderImpl>()
        assertTrue(usb.register())
        usb.processMonitoringEvent(USBMonitoringEvent(dongle, true))

        koin.get<FirmwareUpdateService>().checkForUpdates()
        val useCase = koin.get<FirmwareUpdatedUseCase>()
        assertTrue(useCase.notifyUserOfUpdate.first())
        val events = async { useCase.events.first { it !is SoloAvatarEvent.RCUFirmwareUpdateInProgress } }
        useCase.updateFirmware()
        assertEquals(SoloAvatarEvent.RCUFirmwareUpdateSuccess, withTimeout(30_000) { events.await() })
        val (command, written) = dongle.lastFirmware!!
        // The start command carries the image's CRC-16 (XMODEM; 31C3 for "123456789").
        assertEquals("RCUOTAcmd31C3", command)
        assertTrue(image.contentEquals(written))
    }

    private fun writeTone(file: File) {
        val samples = ShortArray(16000 * 3) { (8000 * sin(2 * Math.PI * 440 * it / 16000)).toInt().toShort() }
        val format = AudioFormat(16000f, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(samples.toLittleEndianByteArray()), format, samples.size.toLong()), AudioFileFormat.Type.WAVE, file)
    }
}
