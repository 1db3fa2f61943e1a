package org.nortador.desktopapp.view.javafx.adapters

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondOk
import java.io.File
import java.net.URI
import java.nio.file.Files
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.TextArea
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.http.Diagnostic
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao
import javafx.scene.input.MouseEvent
import javafx.stage.Screen
import javafx.stage.Window
import java.lang.reflect.Proxy
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.database.FindScreenResult
import org.nortador.desktopapp.storage.database.SqliteDatabase
import org.nortador.desktopapp.storage.modernimpl.ScreensConfigurationDaoImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.Fx
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.screenselection.ScreenSelectionView
import org.nortador.sharedui.utils.ButtonId
import org.nortador.sharedui.viewmodels.RegularOption
import org.nortador.sharedui.viewmodels.StatusViewModelImpl
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.*
import java.util.Locale

/** The main screens' jobs through the desktop adapters, joined as the UI module joins them. */
class MainScreensTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val pages = mutableListOf<URI>()
    private val desktop = object : DesktopWrapper {
        override fun setQuitStrategy() {}
        override fun browse(uri: URI) { synchronized(pages) { pages += uri } }
    }
    private val config = StageConfig(1.minutes, Region.USA)
    private val loginState = MutableStateFlow<LoginState>(LoggedIn(hasValidLicense = true, email = "a@b.c"))
    private val login = object : ObserveLoginStateUseCase {
        override val loginState: StateFlow<LoginState> = this@MainScreensTest.loginState
        override val accessToken = MutableStateFlow<String?>(null)
        override suspend fun triggerRefreshIfNeeded() {}
    }
    private val webServer = ObserveWebServerStartedUseCaseImpl()

    private fun <T> eventually(block: () -> T?): T = runBlocking {
        withTimeout(8_000) {
            var value = block()
            while (value == null || value == false) { delay(20); value = block() }
            value
        }
    }

    @Test
    fun `toolbar menu items open their pages and reach their use cases`() {
        val oAuth2Helper = OAuth2Helper(config, HttpClient(MockEngine { respondOk() }))
        val quit = QuitAppRequestUseCaseImpl()
        var quitAsked = 0
        quit.setQuitRequestHandler { quitAsked++ }
        val region = RegionChange(login)
        var regionShown: Region? = null
        region.useCase.setDelegate(object : ChangeRegionUseCase.Delegate {
            override fun showChangeRegionFlow(current: Region) { regionShown = current }
        })
        webServer.onWebServerStatusChanged(ObserveWebServerStartedUseCase.Status.Started)
        val toolbar = ToolbarViewModelImpl(
            {}, OpenHelpUseCaseImpl(config, desktop), {}, login, webServer,
            OpenLoginPageImpl(SoloAvatarStateManager(scope), desktop, oAuth2Helper), OpenLogoutPageImpl(desktop, oAuth2Helper),
            {}, OpenTermsAndConditionsPageImpl(desktop), OpenPrivacyPolicyPageImpl(desktop),
            OpenDiagnosticPageImpl(config, desktop), {}, quit, region.useCase, noop(), MutableStateFlow(LocalizationContext("en_US", "UTC")), scope,
        )
        fun click(id: ButtonId) = toolbar.onToolbarMenuItemClicked(toolbar.toolbarState.value.menuItems.first { it.id == id })

        toolbar.openHelp()
        listOf(ButtonId.TERMS_AND_CONDITIONS, ButtonId.PRIVACY_POLICY, ButtonId.DIAGNOSTIC, ButtonId.LOGIN_LOGOUT, ButtonId.QUIT, ButtonId.CHANGE_REGION)
            .forEach(::click)

        assertEquals("http://localhost:8090/help", pages[0].toString())
        assertTrue(pages[1].toString().contains("terms"))
        assertTrue(pages[2].toString().contains("privacy"))
        assertEquals("http://localhost:3513/diagnostics", pages[3].toString())
        assertTrue(pages[4].toString().startsWith("https://localhost:8092/logout?"), "logged in, so the item logs out: ${pages[4]}")
        assertEquals(1, quitAsked)
        assertEquals(Region.UK, regionShown)

        loginState.value = LoggedOut
        eventually { toolbar.toolbarState.value.isLoggedIn.not() }
        click(ButtonId.LOGIN_LOGOUT)
        assertTrue(pages[5].toString().startsWith("https://localhost:8092/oauth2/authorize?"), "${pages[5]}")
    }

    @Test
    fun `support information shows the app and device, asking the dongle for what is not cached`() {
        val about = OpenSupportInformationPageImpl(
            config, RegionChange(login).localization,
            object : DeviceDataDao by noop() { override fun get() = DeviceData("device-1", "alt", "1.0") },
            object : USBStaticRemoteInfoProvider by noop() { override fun remoteMacAddress() = "11:22" },
            object : USBRemoteInfoProvider by noop() { override suspend fun getDongleMacAddress() = "AA:BB" },
            object : ObserveRcuBatteryLevelUseCase by noop() { override val batteryLevel = MutableStateFlow(80) },
            object : DiagnosticService {
                override fun getDiagnostic() = Diagnostic(true, true, true, true, true, null, "a@b.c", null, true, true, true)
            },
        )
        Fx.run {}
        about.invoke()
        val text = eventually {
            Fx.run {
                Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { it.scene?.root?.lookup(".text-area") as? TextArea }
                    ?.text?.takeIf { "AA:BB" in it }
            }
        }
        Fx.run { Window.getWindows().filter { it.isShowing }.forEach { it.hide() } }
        listOf("1.0.0", "UK", "device-1", "11:22", "80").forEach { assertTrue(it in text, "$it in $text") }
    }

    @Test
    fun `a region change waits for the logout before the new region is stored`() = runBlocking {
        val region = RegionChange(login)
        val change = scope.launch { region.useCase.setRegion(Region.USA) }
        eventually { synchronized(pages) { pages.isNotEmpty() } }
        assertTrue(pages.single().path.endsWith("/logout"))
        assertEquals(Region.UK, region.stored)
        loginState.value = LoggedOut
        change.join()
        assertEquals(Region.USA, region.stored)
    }

    @Test
    fun `the screen selection dialog stores the active screen`() {
        val database = SqliteDatabase(Files.createTempDirectory("screens").toString())
        val dao = ScreensConfigurationDaoImpl(database.screensConfigurationDao)
        // The view model scope of the UI module: on the JavaFX thread
        val fxScope = CoroutineScope(scope.coroutineContext + Fx.run { Dispatchers.JavaFx.immediate })
        val screen = Fx.run { CurrentScreenState(fxScope, GetSoloApplicationScreen(OS.Windows, dao)).startListening() }
        val page = OpenScreenSelectionPageImpl(screen, fxScope)
        val layout = Fx.run { Screen.getScreens().toScreenInformation() }
        assertEquals(FindScreenResult.NotFound, dao.find(layout))

        Platform.runLater { page.invoke() }
        val view = eventually {
            Fx.run { Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { it.scene?.root?.find() } }
        }
        Fx.run { with(Fx) { (view.childrenUnmodifiable.last() as Button).mouse(MouseEvent.MOUSE_CLICKED, 5.0, 5.0, down = false) } }

        assertEquals(0L, eventually { dao.find(layout).takeIf { it != FindScreenResult.NotFound } }.activeScreen)
        eventually { Fx.run { Window.getWindows().none { it.isShowing } } }
        assertEquals(0, screen.currentScreenState.value.screenIndex)
    }

    @Test
    fun `the tray icon state follows the status`() {
        val extension = MutableStateFlow(false)
        val status = StatusViewModelImpl(
            object : ObserveConnectionStateUseCase { override val isConnected = MutableStateFlow(true) },
            login,
            object : ObserveProxyRequestCredentialsStateUseCase { override val requestCredentials = MutableStateFlow(emptyList<String>()) },
            object : ObserveDongleConnectionStateUseCase { override val isDongleConnected = MutableStateFlow(true) },
            ObserveBrowserExtensionConnectivityUseCaseImpl(object : BrowserConnectionState { override val connectionState = extension }),
            object : ObserveAccessibilityPermissionsUseCase {
                override val accessibilityPermissionsAreGranted = MutableStateFlow(true)
                override fun onPermissionsRequested() {}
            },
            ObserveUsbAccessUseCaseImpl(OS.Linux, File("no-such-usb-directory")),
            webServer,
            object : ObserveRcuBatteryLevelUseCase {
                override val batteryLevel = MutableStateFlow(80)
                override val isLowLevel = MutableStateFlow(false)
                override suspend fun triggerRefresh() {}
            },
            OpenGetBrowserExtensionPageImpl(config, desktop), {}, noop(), {},
            object : ObserveMicrophonePermissionsStateUseCase {
                override val hasRecordPermissions = MutableStateFlow(true)
                override fun requestRecordPermission() {}
            },
            object : ObserveRCUEventsUseCase { override val rcuEvents: Flow<RCUEvent> = emptyFlow() },
            noop(),
            scope,
        )
        status.startObserving()
        assertEquals(Outage, status.trayIconState.value, "the web server has not started yet")

        webServer.onWebServerStatusChanged(ObserveWebServerStartedUseCase.Status.Started)
        eventually { status.trayIconState.value == Warning }

        extension.value = true
        eventually { status.trayIconState.value == Normal }

        webServer.onWebServerStatusChanged(ObserveWebServerStartedUseCase.Status.FailedOtherSCApp)
        eventually { status.trayIconState.value == Outage }
    }

    @Test
    fun `USB access is unavailable when a device node in the USB folder cannot be opened`() {
        val usb = Files.createTempDirectory("usb").toFile()
        // Device nodes are neither files nor folders; a dangling link cannot be opened, even by root.
        Files.createSymbolicLink(File(usb, "001").apply { mkdir() }.toPath().resolve("002"), File(usb, "gone").toPath())
        assertFalse(ObserveUsbAccessUseCaseImpl(OS.Linux, usb).isUsbAccessAvailable.value)
    }

    @Test
    fun `quit and restart are broadcast to whoever listens`() = runBlocking {
        val broadcast = QuitOrRestartBroadcastUseCaseImpl()
        val quit = QuitAppRequestUseCaseImpl()
        quit.invoke()
        quit.setQuitRequestHandler { broadcast.notifyOperation(Operation.Quit) }
        val heard = scope.launch { assertEquals(listOf(Operation.Quit, Operation.Restart), broadcast.operationFlow.take(2).toList()) }
        delay(100)
        quit.invoke()
        delay(100)
        broadcast.notifyOperation(Operation.Restart)
        withTimeout(5_000) { heard.join() }
        assertTrue(heard.isCompleted && !heard.isCancelled)
    }

    @Test
    fun `a reminder card opens its link and is dismissed`() {
        val reminders = MutableSharedFlow<ReminderRequest>()
        val transcription = object : ObserveTranscriptionModeUseCase by noop() {
            override val isInNotesTranscriptionModeState = MutableStateFlow(false)
        }
        val sticky = StickyNotificationViewModel(
            object : ObserveReminderUseCase {
                override val reminders: Flow<ReminderRequest> = reminders
                override val closeReminders: Flow<ReminderCloseRequest> = emptyFlow()
            },
            OpenReminderLinkImpl(desktop), DefaultRenderConfirmationUseCase(), noop(), transcription, scope,
            object : FirmwareUpdatedUseCase by noop() {
                override val notifyUserOfUpdate: Flow<Boolean> = emptyFlow()
            }, noop(), object : ScreenCaptureUseCase by noop() {
                override val screenCaptureEvent: Flow<ScreenCaptureEvent> = emptyFlow()
            }, OpenScreenCaptureSettingsDummy(OS.Linux),
            object : ObserveHideAnyStickyNotification { override val hideFlow: Flow<Unit> = emptyFlow() },
        )
        runBlocking { withTimeout(5_000) { while (reminders.subscriptionCount.value == 0) delay(10) } }
        runBlocking { reminders.emit(ReminderRequest("Call home", "${REMINDER_ID_PREFIX}-1", "http://localhost:8090/home")) }
        val card = eventually { sticky.viewState.value.visibleNotifications.firstOrNull() }
        (card.options.first() as RegularOption).action()
        eventually { sticky.viewState.value.visibleNotifications.isEmpty() }
        assertEquals(listOf(URI("http://localhost:8090/home")), pages)
    }

    private inner class RegionChange(login: ObserveLoginStateUseCase) {
        var stored = Region.UK
        val localization = object : LocalizationService {
                override val localizationContextFlow = MutableStateFlow(LocalizationContext("en_GB", "UTC"))
                override suspend fun setLocale() {}
                override fun setLocale(newLocale: Locale, requestId: String) {}
                override fun setRegion(newRegion: Region) { stored = newRegion }
                override fun getRegion() = stored
                override fun setRegionAndLocale(region: Region) { stored = region }
                override fun setLocaleForResources() {}
        }
        val useCase = ChangeRegionUseCaseImpl(
            OpenLogoutPageImpl(desktop, OAuth2Helper(config, HttpClient(MockEngine { respondOk() }))), login, localization,
        )
    }

    @AfterTest
    fun stop() = scope.cancel()
}

private fun javafx.scene.Node.find(): ScreenSelectionView? =
    this as? ScreenSelectionView ?: (this as? javafx.scene.Parent)?.childrenUnmodifiable?.firstNotNullOfOrNull { it.find() }

/** Does nothing: Unit, false, 0 or null for whatever is asked. */
private inline fun <reified T> noop(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    when (method.returnType) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        else -> null
    }
} as T
