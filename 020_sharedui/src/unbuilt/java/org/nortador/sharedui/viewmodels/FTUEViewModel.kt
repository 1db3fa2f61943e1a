/*
 * Decides whether a first-time-use flow is shown by watching the state stored in ftueDao and
 * publishing a boolean StateFlow. While that state is Available, it combines the delegated login
 * and dongle-connection flows; Completed and Scheduled force the flag to false. startFtue and
 * dismissFtue only write new states to the DAO, and the collector in init reacts to each write. A
 * Scheduled state waits through awaitTime and then writes Available, which restarts the collector.
 */
package org.nortador.sharedui.viewmodels

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.Available
import org.nortador.sharedui.viewmodels.usecases.Completed
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.Scheduled
import org.nortador.sharedui.viewmodels.usecases.hasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

@Suppress("LongParameterList")
class FTUEViewModel(
    private val ftueDao: FtueDao,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    private val openExploreUseCase: OpenExploreUseCase,
    private val awaitTime: AwaitTime = object : AwaitTime {},
    viewModelScope: CoroutineScope,
) :
    BaseViewModelImpl(viewModelScope), ObserveDongleConnectionStateUseCase by observeDongleConnectionStateUseCase,
    ObserveLoginStateUseCase by observeLoginStateUseCase {
    private val log = KotlinLogging.logger {}
    // Starts false, so nothing is shown until the collector has seen a state that allows it.
    private val _ftueState = MutableStateFlow(false)

    /**
     * Whether the FTUE should currently be shown.
     */
    val ftueState = _ftueState.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest cancels the previous block whenever a new state arrives. This ends the
            // inner login and dongle collection, or a pending scheduled wait, once the state moves
            // on.
            ftueDao.state.collectLatest { state ->

                // Account requirement check ...
                if (state == Available) {
                    log.info { "FTUE available, awaiting conditions..." }

                    // The flag is true only when all three hold. For example, a logged-in user
                    // with a valid license but an unplugged receiver yields false, and the flow
                    // hides until the receiver reconnects.
                    combine(
                        loginState,
                        isDongleConnected,
                    ) { login, isConnected ->
                        login.isLoggedIn() && login.hasValidLicense && isConnected
                    }.collectLatest { show ->
                        log.info { "FTUE conditions met? $show" }
                        _ftueState.update { show }
                    }
                }

                if (state is Completed) {
                    log.info { "FTUE completed on ${state.date}" }
                    _ftueState.update { false }
                }

                if (state is Scheduled) {
                    log.info { "FTUE scheduled for ${state.date} ..." }
                    _ftueState.update { false }
                    // Suspends until the scheduled instant. If the state changes first, the outer
                    // collectLatest cancels this wait, so the Available write below never happens.
                    awaitTime(state.date)
                    log.info { "FTUE launching on schedule" }
                    ftueDao.update(Available)
                }
            }
        }
    }

    fun startFtue() {
        log.info { "Request to start FTUE ..." }

        val value = ftueDao.state.value

        // Checks run in a fixed order (login, then license, then receiver) and stop at the first
        // failure, so only one error message is rendered.
        if (value == Available || value is Scheduled) {
            if (!loginState.value.isLoggedIn()) {
                observeUserInputErrorEvents.render("Please log in to begin tutorial")
                return
            }

            if (!loginState.value.hasValidLicense) {
                observeUserInputErrorEvents.render("We do not detect a valid license. Please contact your administrator.")
                return
            }

            if (!isDongleConnected.value) {
                observeUserInputErrorEvents.render("Connect USB receiver to start tutorial")
                return
            }

            // For a Scheduled state this write cancels the pending wait in the collector and
            // starts the condition checks at once.
            ftueDao.update(Available)
        } else if (value is Completed) {
            // re-launch explore website
            log.info { "FTUE completed, launching explore site..." }
            openExploreUseCase()
        }
    }

    fun dismissFtue(remindLater: Boolean) {
        log.info { "Request to dismiss FTUE, with reminder? $remindLater ..." }

        if (remindLater) {
            // Remind-later adds a fixed 24 hours. A dismissal at 10:00 reschedules for 10:00 the
            // next day, and the flow shows then only if the conditions hold.
            val instant : Instant = Instant.now().plus(Duration.ofDays(1))
            ftueDao.update(Scheduled(instant))
        } else {
            val instant : Instant = Instant.now()
            // After this, startFtue opens the explore site instead of showing the flow.
            ftueDao.update(Completed(instant))
        }
    }
}
