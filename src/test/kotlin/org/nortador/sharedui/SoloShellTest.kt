package org.nortador.sharedui

import java.lang.reflect.Proxy
import java.util.Collections
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.input.MouseEvent
import javafx.scene.text.Text
import javafx.stage.Stage
import kotlin.reflect.KClass
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.javafx.JavaFx
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.Fx.mouse
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.fxviews.SoloContainer
import org.nortador.sharedui.fxviews.avatar.DisambiguationCell
import org.nortador.sharedui.fxviews.avatar.XioBall
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.fxviews.widget.ToolbarButton
import org.nortador.sharedui.fxviews.widget.ToolbarPane
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.viewmodels.AnnotationsState
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightState
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewState
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.Completed
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.Normal
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.utils.Debouncer

/** The main shell built on the real view models and panes, with use cases that only record their calls. */
class SoloShellTest {
    private val scope = Fx.scope.let { CoroutineScope(SupervisorJob() + Dispatchers.JavaFx) }
    private val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val avatarStates = SoloAvatarStateManager(scope)
    private val screen = Fx.screenState()

    /** An [type] whose calls are recorded; flows are silent unless [answers] names them. */
    private fun <T : Any> fake(type: KClass<T>, vararg answers: Pair<String, Any>): T =
        type.java.cast(Proxy.newProxyInstance(type.java.classLoader, arrayOf(type.java)) { proxy, method, args ->
            calls += "${type.simpleName}.${method.name}"
            val answer = answers.toMap()[method.name]
            when {
                answer != null -> answer
                method.name == "equals" -> proxy === args?.get(0)
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "toString" -> "fake ${type.simpleName}"
                StateFlow::class.java.isAssignableFrom(method.returnType) -> error("${type.simpleName}.${method.name} needs a value")
                Flow::class.java.isAssignableFrom(method.returnType) -> MutableSharedFlow<Any>()
                method.returnType == Boolean::class.javaPrimitiveType -> false
                method.returnType == Int::class.javaPrimitiveType -> 0
                method.returnType == String::class.java -> ""
                else -> Unit
            }
        })

    private inline fun <reified T : Any> fake(vararg answers: Pair<String, Any>) = fake(T::class, *answers)

    private inner class Shell : SoloDesktopApplicationBase() {
        private val timers = fake<ExtendedTimersUseCase>("getTimers" to MutableStateFlow(emptyList<Any>()))
        private val transcriptionMode = fake<ObserveTranscriptionModeUseCase>(
            "isInNotesTranscriptionModeState" to MutableStateFlow(false),
            "isInInputTranscriptionModeState" to MutableStateFlow(false)
        )
        override val uiHelper = fake<org.nortador.sharedui.utils.UIHelper>()
        override val statusViewModel = fake<StatusViewModel>("getTrayIconState" to MutableStateFlow(Normal))
        override val avatarViewModel = object : AvatarViewModel {
            override val avatarState = avatarStates.avatarStateData
            override fun onAvatarEvent(event: BaseAvatarEvent) = avatarStates.onEvent(event)
            override fun onXioBallClick() { calls += "onXioBallClick" }
            override fun onDisambiguationEscapeClick() = avatarStates.onEvent(BaseAvatarEvent.BackButtonPressed)
            override fun onErrorCloseClicked(errorId: Long) = avatarStates.onEvent(BaseAvatarEvent.ClearErrorIdRequestReceived(errorId))
            override fun onClearViewModel() = Unit
        }
        override val localizationContextFlow = MutableStateFlow(LocalizationContext("en_US", "UTC"))
        override val currentScreenState = screen
        override val extendedTimersViewModel = ExtendedTimersViewModel(
            timers, ExtendedTimerContainerPaneFactory(scope, localizationContextFlow), currentScreenState, fake(), scope
        )
        override val widgetViewModel = WidgetViewModel(
            fake(), fake(), fake(), Debouncer(0), uiHelper, scope
        )
        override val toolbarViewModel = fake<ToolbarViewModel>("getToolbarState" to MutableStateFlow(ToolbarViewState(emptyList(), true, true)))
        override val ftueViewModel = FTUEViewModel(
            fake<FtueDao>("getState" to MutableStateFlow(Completed(java.time.Instant.EPOCH))), fake(), fake(), fake(), fake(), viewModelScope = scope
        )
        override val recommendationViewModel = RecommendationViewModel(fake(), scope)
        override val stickyNotificationViewModel = StickyNotificationViewModel(
            fake(), fake(), DefaultRenderConfirmationUseCase(), fake(), transcriptionMode, scope, fake(), fake(), fake(), fake(), fake()
        )
        override val annotationsViewModel = fake<AnnotationsViewModel>("getAnnotationsState" to MutableStateFlow(AnnotationsState(false)))
        override val spotlightViewModel = fake<SpotlightViewModel>("getSpotlightState" to MutableStateFlow(SpotlightState(false)))
        override val diceViewModel = DiceViewModel(scope)
        override val diceSceneProvider = DiceSceneProvider(currentScreenState)
        override val observeLoginStateUseCase = fake<org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase>()
        override val loginFunction = { calls += "login" }
        override val installBrowserExtension = { calls += "installBrowserExtension" }
        override val openAccessibilitySettings = { calls += "openAccessibilitySettings" }
        override val reRequestMicrophonePermissions = { calls += "reRequestMicrophonePermissions" }
        override val openHelpFunction = { calls += "openHelp" }
        override val openProxyCredentialsConfigurationFunction = { calls += "openProxyCredentials" }
        override val quitAppRequestUseCase = fake<org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase>()
        override val quitOrRestartBroadcastUseCase = fake<org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase>()
        override val changeRegionUseCase = fake<org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase>()
        override val hideAppNotificationUseCase = fake<org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase>()
        override val requestAttentionNotificationUseCase = fake<org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase>()
        override val getApplicationName = GetApplicationName { "Example Assistant" }
        override val batteryLevelUseCase = fake<org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase>()
        override val clickEvents = fake<org.nortador.sharedui.utils.ClickEvents>()
        override val recommendationEvents = fake<org.nortador.sharedui.utils.RecommendationEvents>()
        override val viewModelScope = scope
        override val annotationsOverlayScreen = lazy<AnnotationsOverlayScreen> { error("annotations are off") }
        override val spotlightOverlayScreen = lazy<SpotlightOverlayScreen> { error("spotlight is off") }
        override val observeTranscriptionModeUseCase = transcriptionMode
        override val observeUserTranscriptionUseCase = fake<ObserveUserTranscriptionUseCase>("getIsInTranscriptionMode" to MutableStateFlow(false))
        override val timersUseCase = timers
        override fun isAnnotationsEnabled() = false
        override fun isSpotlightEnabled() = false
    }

    private val shell = Fx.run { Shell().also { it.start(Stage()) } }
    private val container: SoloContainer get() = shell.soloContainer

    @AfterTest
    fun tearDown() {
        Fx.run { shell.containerStage.hide() }
        scope.cancel()
    }

    private fun Node.all(): Sequence<Node> = sequenceOf(this) + ((this as? Parent)?.childrenUnmodifiable?.asSequence()?.flatMap { it.all() } ?: emptySequence())
    private fun Node.shown(): Boolean = isVisible && (parent?.shown() ?: true)
    /** Call on the FX thread. */
    private inline fun <reified T : Node> shownNodes() = container.all().filterIsInstance<T>().filter { it.shown() }.toList()
    private fun shownLabels() = shownNodes<javafx.scene.control.Label>().joinToString(" ") { it.text }
    private fun shownTexts() = shownNodes<Text>().joinToString(" ") { it.text }
    private fun Node.click() = Fx.run { mouse(MouseEvent.MOUSE_CLICKED, 1.0, 1.0, down = false) }

    @Test
    fun `the main stage shows the solo container, the toolbar opens and its buttons reach the toolbar view model`() {
        Fx.waitUntil("the main stage") { shell.containerStage.isShowing }
        assertTrue(Fx.run { shell.containerStage.scene.stylesheets.single().endsWith("/styles/solo.css") })
        assertTrue(Fx.run { shownNodes<ToolbarPane>() }.isEmpty())

        Fx.run { shell.onTrayIconClicked() }
        Fx.waitUntil("the toolbar") { container.all().filterIsInstance<ToolbarPane>().single().shown() }
        assertTrue("ClickEvents.track" in calls)

        Fx.run { shownNodes<ToolbarButton>() }.first().click()
        Fx.waitUntil("the chat button to reach the view model") { "ToolbarViewModel.openChatBot" in calls }
    }

    @Test
    fun `the avatar listens, shows the reply, and a chosen disambiguation option runs its action`() {
        Fx.waitUntil("the main stage") { shell.containerStage.isShowing }
        avatarStates.onEvent(BaseAvatarEvent.AudioListeningStarted)
        Fx.waitUntil("the listening ball") { shownNodes<XioBall>().singleOrNull()?.isRingVisible == true }

        avatarStates.onEvent(BaseAvatarEvent.UserTranscriptReceived("what time is it", requestId = "r1"))
        Fx.waitUntil("the user transcript") { "what time is it" in shownLabels() }
        avatarStates.onEvent(BaseAvatarEvent.CloudResponseReceived("It is ten past nine", requestId = "r1"))
        Fx.waitUntil("the reply") { "It is ten past nine" in shownTexts() }

        var chosen = ""
        avatarStates.onEvent(BaseAvatarEvent.AudioListeningStarted)
        avatarStates.onEvent(BaseAvatarEvent.UserTranscriptReceived("open my tab", requestId = "r2"))
        avatarStates.onEvent(BaseAvatarEvent.CloudResponseReceived("Which tab?", listOf(DisambiguationItem("Maths") { chosen = "Maths" }, DisambiguationItem("Science") { chosen = "Science" }), requestId = "r2"))
        Fx.waitUntil("the options") { shownNodes<DisambiguationCell>().size == 2 }
        Fx.run { shownNodes<DisambiguationCell>() }[1].click()
        assertEquals("Science", chosen)
    }
}
