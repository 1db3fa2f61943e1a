package org.nortador.sharedui

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.viewmodels.usecases.LoggedOut
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

class SoloAvatarStateManagerTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val manager = SoloAvatarStateManager(scope)

    @AfterTest
    fun tearDown() = scope.cancel()

    private fun awaitState(state: BaseAvatarState): AvatarStateData = runBlocking {
        withTimeout(3_000) { manager.avatarStateData.first { it.baseAvatarStateData.avatarState == state } }
    }

    @Test
    fun `listening, transcript and the reply with the same request id follow each other`() {
        manager.onEvent(BaseAvatarEvent.AudioListeningStarted)
        awaitState(BaseAvatarState.AvatarListening)
        manager.onEvent(BaseAvatarEvent.UserTranscriptReceived("what time is it", requestId = "r1"))
        assertEquals("what time is it", awaitState(BaseAvatarState.AvatarUserTranscript).baseAvatarStateData.userTranscript)
        manager.onEvent(BaseAvatarEvent.CloudResponseReceived("ten past nine", requestId = "other"))
        manager.onEvent(BaseAvatarEvent.CloudResponseReceived("ten past nine", requestId = "r1"))
        assertEquals("ten past nine", awaitState(BaseAvatarState.AvatarCloudResponse).baseAvatarStateData.nortadorTranscript)
    }

    @Test
    fun `a reply with choices is a disambiguation that the back button clears`() {
        manager.onEvent(BaseAvatarEvent.CloudResponseReceived("Which tab?", listOf(DisambiguationItem("one") {}, DisambiguationItem("two") {})))
        assertEquals(2, awaitState(BaseAvatarState.AvatarContextualSuggestionDisambiguation).baseAvatarStateData.disambiguationList.size)
        manager.onEvent(BaseAvatarEvent.BackButtonPressed)
        awaitState(BaseAvatarState.AvatarHidden)
    }

    @Test
    fun `errors pile up, clear by request id and the last one dismisses itself`() {
        manager.onEvent(SoloAvatarEvent.DongleConnectionStatusChanged("no receiver", isConnected = false, dismissAfter = -1))
        manager.onEvent(BaseAvatarEvent.CloudErrorResponseReceived("try again", requestId = "e1", dismissAfter = 200))
        val errors = awaitState(BaseAvatarState.AvatarErrorNotification).baseAvatarStateData.errorList
        assertEquals(listOf("try again", "no receiver"), errors.map { it.message })
        manager.onEvent(SoloAvatarEvent.DongleConnectionStatusChanged("no receiver", isConnected = true))
        runBlocking {
            withTimeout(3_000) { manager.avatarStateData.first { it.baseAvatarStateData.errorList.map { e -> e.message } == listOf("try again") } }
        }
        awaitState(BaseAvatarState.AvatarHidden)
    }

    @Test
    fun `opening the toolbar before the web server has started shows no web server error`() {
        manager.onEvent(SoloAvatarEvent.WebServerStartedHasChanged("", WebServerStatus.NotStarted))
        manager.onEvent(SoloAvatarEvent.ToolbarVisibilityChanged(
            isVisible = true,
            loginFunction = {}, openGetBrowserExtensionFunction = {}, openAccessibilitySettingsFunction = {},
            resetMicrophonePermissionsFunction = {}, openHelpFunction = {},
            batteryLevelUseCase = object : ObserveRcuBatteryLevelUseCase {
                override val batteryLevel = MutableStateFlow<Int?>(100)
                override val isLowLevel = MutableStateFlow(false)
                override suspend fun triggerRefresh() = Unit
            },
            observeLoginStateUseCase = object : ObserveLoginStateUseCase {
                override val loginState = MutableStateFlow<LoginState>(LoggedOut)
                override val accessToken = MutableStateFlow<String?>(null)
                override suspend fun triggerRefreshIfNeeded() = Unit
            },
            openProxyCredentialsConfigurationFunction = {},
        ))
        manager.onEvent(SoloAvatarEvent.DongleConnectionStatusChanged("no receiver", isConnected = false, dismissAfter = -1))
        val errors = awaitState(BaseAvatarState.AvatarErrorNotification).baseAvatarStateData.errorList
        assertEquals(listOf("no receiver"), errors.map { it.message })
    }
}
