/*
 * Decides whether the first-time-user prompt is shown, driven by the state stored in FtueDao. A
 * collector started at construction maps each stored state to the Boolean ftueState: Available
 * shows the prompt, Completed hides it, and Scheduled hides it until awaitTime returns. startFtue
 * checks login, license and dongle before writing Available, and dismissFtue writes either a
 * one-day reminder or a completion, which flows back through the same collector.
 */
package org.nortador.sharedui.viewmodels

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.Available
import org.nortador.sharedui.viewmodels.usecases.Completed
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.Scheduled
import org.nortador.sharedui.viewmodels.usecases.getEmail
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class FTUEViewModel(
    private val ftueDao: FtueDao,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    private val openExploreUseCase: OpenExploreUseCase,
    private val awaitTime: AwaitTime = object : AwaitTime {},

    viewModelScope: CoroutineScope,
) : BaseViewModelImpl(viewModelScope),
    ObserveDongleConnectionStateUseCase by observeDongleConnectionStateUseCase,
    ObserveLoginStateUseCase by observeLoginStateUseCase
{

    internal val log: KLogger = KotlinLogging.logger {  }

    private val _ftueState = MutableStateFlow(false)
    val ftueState = _ftueState.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest cancels a pending awaitTime when a new state arrives, so the old
            // reminder cannot set the flag back to true after a later dismiss or completion.
            ftueDao.state.collectLatest { state ->
                when (state) {
                    Available -> _ftueState.value = true
                    is Scheduled -> {
                        // Hidden until the reminder time has passed, then shown again
                        _ftueState.value = false
                        // The wait goes through the injectable awaitTime, and the flag only turns
                        // true if this call returns before another state arrives.
                        awaitTime(state.date)
                        _ftueState.value = true
                    }
                    is Completed -> _ftueState.value = false
                }
            }
        }
    }

    fun startFtue() {
        log.info { "Starting FTUE" }
        // Reads the stored state, not ftueState, so a Scheduled reminder that is not yet due can
        // still be started right away.
        when (ftueDao.state.value) {
            Available, is Scheduled -> {
                // Checks run in the order login, license, dongle; only the first failure is
                // rendered, and the stored state is left unchanged.
                if (!loginState.value.isLoggedIn()) {
                    observeUserInputErrorEvents.render(Strings.FTUE_LOG_IN_PROMPT)
                } else if (!loginState.value.getHasValidLicense()) {
                    observeUserInputErrorEvents.render(Strings.USER_WITHOUT_VALID_SUBSCRIPTION.format(loginState.value.getEmail()))
                } else if (!isDongleConnected.value) {
                    observeUserInputErrorEvents.render(Strings.FTUE_DONGLE_PROMPT)
                } else
                    ftueDao.update(Available)
            }

            is Completed -> {
                log.info { "FTUE already completed, opening explore" }
                openExploreUseCase()
            }
        }
    }

    fun dismissFtue(remindLater: Boolean) {
        log.info { "Dismissing FTUE, remindLater: $remindLater" }
        if (remindLater) {
            // Dismissing at 10:00 stores 10:00 the next day, so the prompt stays hidden for 24
            // hours.
            ftueDao.update(Scheduled(Instant.now().plus(Duration.ofDays(1))))
        } else
            ftueDao.update(Completed(Instant.now()))
    }

}
