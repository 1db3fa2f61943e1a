package org.nortador.desktopapp.view.javafx

import java.net.ServerSocket
import java.nio.file.Files
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Labeled
import javafx.scene.control.TextField
import javafx.scene.input.MouseEvent
import javafx.stage.Stage
import javafx.stage.Window
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.condition.EnabledIf
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.desktopAppModule
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.showRegionSelection
import org.nortador.desktopapp.startupModule
import org.nortador.desktopapp.storage.ProxyCredentialsDataDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.sharedui.Fx
import org.nortador.sharedui.Fx.mouse
import javafx.scene.text.Text
import org.nortador.desktopapp.recommendations.RecommendationSettingsDao
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.fxviews.avatar.ErrorPane
import org.nortador.sharedui.fxviews.avatar.PagerIndicator
import org.nortador.sharedui.fxviews.widget.ImageButton
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.fxviews.ftue.FtueContainerPane
import org.nortador.sharedui.fxviews.ftue.FtueTutorialPager
import org.nortador.sharedui.fxviews.widget.ToolbarPane
import org.nortador.sharedui.viewmodels.usecases.Available
import org.nortador.sharedui.viewmodels.usecases.Completed
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.Scheduled
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase

/** The main stage and its dialogs as the start builds them: Koin with the program's modules, then SoloApp on the FX thread. */
@EnabledIf("usbLibraryLoads")
class SoloAppTest {
    companion object {
        private lateinit var app: SoloApp

        /** The toolbar's buzz reaches the USB library, which is Java 23 bytecode. */
        @JvmStatic
        fun usbLibraryLoads() = Runtime.version().feature() >= 23

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("config.override.serverPort", ServerSocket(0).use { it.localPort }.toString())
            startKoin { modules(startupModule) }
            with(getKoin()) {
                setProperty("appname", get<AppConfig>(named("static")).appName)
                setProperty("appargs", emptyArray<String>())
                setProperty("datadir", Files.createTempDirectory("solo-app").toString())
                get<LocalizationInitializeService>().setRegionAndLocale(Region.USA)
            }
            loadKoinModules(listOf(desktopAppModule, soloAppUiModule))
            app = Fx.run { SoloApp().also { it.start(Stage()) } }
            Fx.waitUntil("the main stage") { app.containerStage.isShowing }
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            Fx.run { Window.getWindows().toList().forEach { it.hide() } }
            stopKoin()
            System.clearProperty("config.override.serverPort")
        }
    }

    private fun Node.all(): Sequence<Node> = sequenceOf(this) + ((this as? Parent)?.childrenUnmodifiable?.asSequence()?.flatMap { it.all() } ?: emptySequence())

    /** The root of the shown window that holds [text]. */
    private fun window(text: String): Parent {
        var root: Parent? = null
        Fx.waitUntil("a window with '$text'") {
            root = Window.getWindows().filter { it.isShowing }.mapNotNull { it.scene?.root }.firstOrNull { r -> r.all().any { (it as? Labeled)?.text == text } }
            root != null
        }
        return root!!
    }

    private fun Parent.click(text: String) = Fx.run { with(Fx) { all().first { (it as? Labeled)?.text == text }.mouse(MouseEvent.MOUSE_CLICKED, 1.0, 1.0, down = false) } }

    /** Call on the FX thread. */
    private fun Parent.isShowing() = scene?.window?.isShowing == true

    @Test
    fun `the main stage comes up from the modules, a tray click opens the toolbar with a usage recommendation`() {
        val settings = getKoin().get<RecommendationSettingsDao>()
        val shown = settings.get().lastShownIdx
        Fx.run { app.onTrayIconClicked() }
        Fx.waitUntil("the toolbar") { app.soloContainer.all().filterIsInstance<ToolbarPane>().single().isVisible }
        Fx.waitUntil("the recommendation") { app.soloContainer.all().filterIsInstance<Text>().any { it.isVisible && Strings.SUGGESTION_ANNOTATIONS in it.text } }
        Fx.waitUntil("the next recommendation to be queued") { settings.get().lastShownIdx == shown + 1 }
        Fx.run { app.onTrayIconClicked() }
    }

    @Test
    fun `an input error shows as a notice in the avatar, and its close button clears it`() {
        Fx.run { app.avatarViewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden) }
        getKoin().get<ObserveUserInputErrorEvents>().render("please pair the remote")
        val errors = Fx.run { app.soloContainer.all().filterIsInstance<ErrorPane>().single() }
        fun shown() = errors.all().filterIsInstance<Text>().any { it.text == "Please pair the remote" } && errors.isVisible
        Fx.waitUntil("the notice") { shown() }
        Fx.run { with(Fx) { errors.all().filterIsInstance<ImageButton>().first().mouse(MouseEvent.MOUSE_CLICKED, 1.0, 1.0, down = false) } }
        Fx.waitUntil("the notice to close") { !shown() }
    }

    @Test
    fun `the tutorial walks its 8 pages and back, is finished, and put off when shown again`() {
        val ftue = getKoin().get<FtueDao>()
        fun pane(): FtueContainerPane {
            var pane: FtueContainerPane? = null
            Fx.waitUntil("the tutorial") { pane = app.ftueStage?.takeIf { it.isShowing }?.scene?.root as? FtueContainerPane; pane != null }
            return pane!!
        }
        fun Node.tap() { Fx.run { mouse(MouseEvent.MOUSE_CLICKED, 1.0, 1.0, down = false) }; Thread.sleep(450) }
        ftue.update(Available)
        val tutorial = pane()
        val pager = Fx.run { tutorial.all().filterIsInstance<FtueTutorialPager>().single() }
        val arrows = Fx.run { tutorial.all().filterIsInstance<PagerIndicator>().single() }
        repeat(7) { Fx.run { arrows.childrenUnmodifiable.last() }.tap() }
        assertEquals(7, Fx.run { pager.currentPageIndex })
        Fx.run { arrows.childrenUnmodifiable.first() }.tap()
        assertEquals(6, Fx.run { pager.currentPageIndex })
        assertTrue(Fx.run { tutorial.all().none { it is Labeled && it.text == "Finish" } })
        Fx.run { arrows.childrenUnmodifiable.last() }.tap()
        Fx.run { tutorial.all().first { it is Labeled && it.text == "Finish" } }.tap()
        Fx.waitUntil("the tutorial to be done") { ftue.state.value is Completed && app.ftueStage == null }

        ftue.update(Available)
        val again = pane()
        Fx.run { again.all().filterIsInstance<javafx.scene.image.ImageView>().first { it.parent.parent == again } }.tap()
        Fx.run { again.all().first { it is Labeled && it.text == "Remind me later" } }.tap()
        Fx.waitUntil("the tutorial to be put off") { ftue.state.value is Scheduled && app.ftueStage == null }
    }

    @Test
    fun `quit from the menu asks first, and cancel keeps the app running`() {
        getKoin().get<QuitAppRequestUseCase>().invoke()
        val dialog = window(Strings.EXIT_CONFIRMATION_MESSAGE)
        dialog.click(Strings.EXIT_CONFIRMATION_BUTTON_CANCEL)
        Fx.waitUntil("the dialog to close") { !dialog.isShowing() }
        assertTrue(Fx.run { app.containerStage.isShowing })
    }

    @Test
    fun `a region changed from the menu is stored once confirmed`() {
        val regions = getKoin().get<RegionDao>()
        val other = Region.entries.first { it != regions.get() }
        getKoin().get<ChangeRegionUseCase>().showChangeRegionFlow()
        val selection = window(Strings.SELECT_REGION_DETAIL)
        selection.click(other.displayName)
        selection.click(Strings.SELECT_CTA)
        window(Strings.SELECT_REGION_CONFIRM_DETAIL).click(Strings.PROCEED_CTA)
        Fx.waitUntil("the region to be stored") { regions.get() == other }
    }

    @Test
    fun `the first start stores the region chosen in the selection dialog`() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        val localization = getKoin().get<LocalizationInitializeService>()
        try {
            Platform.runLater { showRegionSelection(false, localization, getKoin().get(named("static"))) }
            val selection = window(Strings.SELECT_REGION_DETAIL)
            selection.click(Region.UK.displayName)
            selection.click(Strings.SELECT_CTA)
            Fx.waitUntil("the dialog to close") { !selection.isShowing() }
            assertEquals(Region.UK, localization.getRegion())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun `the proxy credentials dialog stores what the user types for the proxy that asked`() {
        val credentials = getKoin().get<ProxyCredentialsDataDao>()
        credentials.requestCredentials("proxy.local:3128")
        Platform.runLater { app.openProxyCredentialsConfigurationFunction() }
        val dialog = window(Strings.CONFIGURE_PROXY_DETAIL)
        Fx.run {
            val (user, password) = dialog.all().filterIsInstance<TextField>().toList()
            user.text = "ana"
            password.text = "secret"
        }
        dialog.click(Strings.SAVE_CTA)
        Fx.waitUntil("the credentials") { credentials.get("proxy.local:3128")?.proxyPassword == "secret" }
        assertTrue(Fx.run { !dialog.isShowing() })
    }
}
