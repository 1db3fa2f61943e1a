package org.nortador.desktopapp.coresdk.rcu

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.hid4java.HidServicesListener
import org.hid4java.event.HidServicesEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction.Down
import org.nortador.agent.KeyEventAction.Up
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor.Companion.CHAT
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor.Companion.DPAD_UP
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor.Companion.RELEASE
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.stubs.dongle.StandInHidDevice
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.SoundEffectPlayer
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * J29: remote reports (through the stand-in HID device) and keyboard-hook keys become key events
 * that KeyEventProcessorImpl routes.
 */
class KeyEventRoutingTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val received = LinkedBlockingQueue<String>()

    private fun agent(name: String, short: Set<KeyCode>, long: Set<KeyCode> = emptySet()) = object : DesktopAppAgent {
        override val agentName = name
        override var agentVersion = "1"
        override val managedShortPressKeyCodes = short
        override val managedLongPressKeyCodes = long
        override suspend fun handleKeyEvent(event: KeyEvent) = received.put("$name short ${event.keyAction} ${event.keyCode}")
        override suspend fun handleLongPressEvent(event: KeyEvent) = received.put("$name long ${event.keyCode}")
    }

    private val chat = agent("chat", setOf(KeyCode.CHAT, KeyCode.UP), setOf(KeyCode.CHAT))
    private val gestures = agent("gestures", setOf(KeyCode.UP))
    private val focused = MutableStateFlow(ForegroundAgents(focused = "browser"))

    private val timers = run {
        val noText = object : ResourcesProvider {
            override val whichTimer = ""; override val missingDuration = ""; override val alreadyShown = ""
            override val alreadyHide = ""; override val alreadyRunning = ""; override val alreadyPaused = ""
            override val errorMultipleTimers = ""; override val errorTooLong = ""; override val bathroom = ""
            override val snack = ""; override val focus = ""
        }
        val player = object : SoundEffectPlayer {
            override val isPlaying = MutableStateFlow(false)
            override fun play() = Unit
            override fun stop() = Unit
        }
        val alerts = object : AlertSystem {
            override suspend fun intentBlocked(message: String, intentContext: IntentContext) = Unit
        }
        val bl = ExtendedTimersBL(TickerFactory(scope), noText, player, scope)
        DesktopAppExtendedTimersAgent(ExtendedTimersAgent(
            extendedTimersOperation = bl, alertSystem = alerts, scope = scope, resourcesProvider = noText,
            stopAlarmKeys = emptyList(), userHasNoTimers = "", version = "1",
        ), bl)
    }
    private val noShortcuts = object : ShortcutService {
        override fun onRefresh() = Unit
        override suspend fun onLogout() = Unit
        override suspend fun update(updatedShortcuts: ShortcutData) = Unit
        override suspend fun delete(deletedShortcuts: List<KeyCode>) = Unit
        override suspend fun execute(shortcut: KeyCode) = Unit
        override fun isAvailable(shortcut: KeyCode) = false
        override suspend fun processPreviousTranscription(requestId: String) = Unit
    }

    private val buttons = RcuButtonProviderImpl()
    private val processor = KeyEventProcessorImpl(
        rcuButtonProvider = buttons,
        keyCodesHandlerCache = KeyCodesHandlerCache(
            listOf(RoutineClientAgent(noShortcuts, StageConfig(1.minutes, Region.UK)), timers, chat, gestures)
        ),
        agentRepository = object : AgentRepository {
            override val agentStream = MutableStateFlow(emptySet<AgentRecord>())
            override val foregroundAgentStream = focused
            override fun updateAgentData(agentInfo: Collection<org.nortador.desktopapp.coresdk.agent.ContextMessage>) = Unit
        },
        padActionDefaultAgent = gestures,
        feedbackDefaultAgent = gestures,
        peerIdProvider = object : PeerIdProvider {
            override val peerIdStream = MutableStateFlow<String?>("SERIAL-1")
            override fun attachNewPeer(serialNumber: String) = Unit
            override fun detachPeer() = Unit
        },
        deviceDataDao = object : DeviceDataDao {
            override fun saveDeviceIds(deviceId: String, alternateId: String) = get()
            override fun updateVersion(browserAgentVersion: String) = get()
            override fun get() = DeviceData("device-1", "alt-1", "1")
        },
        longPressService = LongPressService(),
        scope = scope,
    )

    @AfterEach
    fun stop() = scope.cancel()

    private fun next() = received.poll(5, TimeUnit.SECONDS)

    @Test
    fun `remote reports reach the agents as short and long presses`() {
        processor.start()
        val remote = StandInHidDevice(0x2B0D, 0x0003, 3, "SERIAL-1")
        val listener = object : HidServicesListener {
            override fun hidDeviceAttached(event: HidServicesEvent) = Unit
            override fun hidDeviceDetached(event: HidServicesEvent) = Unit
            override fun hidFailure(event: HidServicesEvent) = Unit
            override fun hidDataReceived(event: HidServicesEvent) = Unit
        }
        scope.launch { HidVendorEventsProcessor(buttons).attachDeviceJob(remote, listener) }

        remote.press(CHAT)
        Thread.sleep(150)
        remote.press(RELEASE)
        assertEquals("chat short Up CHAT", next())

        // Held for 1.3 s the remote repeats CHAT's Down; past one second that is a long press,
        // and the release after it is no short press.
        remote.press(CHAT)
        Thread.sleep(1300)
        remote.press(RELEASE)
        assertEquals("chat long CHAT", next())

        // A pad key goes to the focused agent when it handles the key, else to the default one.
        remote.press(DPAD_UP)
        Thread.sleep(150)
        remote.press(RELEASE)
        assertEquals(listOf("gestures short Down UP", "gestures short Up UP"), listOf(next(), next()))
        focused.value = ForegroundAgents(focused = "chat")
        remote.press(DPAD_UP)
        Thread.sleep(150)
        remote.press(RELEASE)
        assertEquals(listOf("chat short Down UP", "chat short Up UP"), listOf(next(), next()))
        assertNull(received.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `keyboard hook keys are mapped and dispatched, unmapped keys dropped`() {
        processor.start()
        val hook = NativeHookButtonProvider(NemoNativeHookKeyMapper(), buttons, object : AccessibilityPermissionsRestartReminderUseCase {
            override val notifyUserAccessibilityPermissionsRestartReminder = MutableStateFlow(false)
            override fun keyboardHookRegistrationFailed(failed: Boolean) = Unit
        })
        kotlinx.coroutines.runBlocking {
            hook.processEvent(NativeHookButtonProvider.NativeKeyStrokeEvent(NativeKeyEvent.VC_A, Down))
            hook.processEvent(NativeHookButtonProvider.NativeKeyStrokeEvent(NativeKeyEvent.VC_UP, Up))
        }
        assertEquals("gestures short Up UP", next())
        assertNull(received.poll(300, TimeUnit.MILLISECONDS))
    }
}
