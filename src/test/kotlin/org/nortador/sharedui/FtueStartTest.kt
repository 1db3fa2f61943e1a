package org.nortador.sharedui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.usecases.Available
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.LoggedIn
import org.nortador.sharedui.viewmodels.usecases.LoggedOut
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.Scheduled

class FtueStartTest {
    @Test
    fun `starting the tutorial asks for login, then a subscription by e-mail, then the receiver, before it opens`() {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val login = MutableStateFlow<LoginState>(LoggedOut)
        val dongle = MutableStateFlow(false)
        val dao = object : FtueDao {
            override val state = MutableStateFlow<FtueDao.State>(Scheduled(java.time.Instant.now().plusSeconds(3600)))
            override fun update(state: FtueDao.State) { this.state.value = state }
        }
        val rendered = mutableListOf<String>()
        val viewModel = FTUEViewModel(
            dao,
            object : ObserveDongleConnectionStateUseCase { override val isDongleConnected = dongle },
            object : ObserveLoginStateUseCase {
                override val loginState = login
                override val accessToken = MutableStateFlow<String?>(null)
                override suspend fun triggerRefreshIfNeeded() = Unit
            },
            object : ObserveUserInputErrorEvents {
                override val events = emptyFlow<Pair<String, ErrorNotificationOption?>>()
                override fun render(title: String, errorNotificationOption: ErrorNotificationOption?) { rendered += title }
            },
            { },
            viewModelScope = scope,
        )
        viewModel.startFtue()
        login.value = LoggedIn(hasValidLicense = false, email = "teacher@school.example")
        viewModel.startFtue()
        login.value = LoggedIn(hasValidLicense = true, email = "teacher@school.example")
        viewModel.startFtue()
        val expected = listOf(
            Strings.FTUE_LOG_IN_PROMPT,
            String.format(Strings.USER_WITHOUT_VALID_SUBSCRIPTION, "teacher@school.example"),
            Strings.FTUE_DONGLE_PROMPT,
        )
        assertEquals(expected, rendered)
        assertTrue(dao.state.value is Scheduled)
        dongle.value = true
        viewModel.startFtue()
        assertEquals(Available, dao.state.value)
        scope.cancel()
    }
}
