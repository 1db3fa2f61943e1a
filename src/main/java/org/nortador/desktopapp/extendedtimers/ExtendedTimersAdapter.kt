/*
 * Adapts ExtendedTimersBL to both ExtendedTimersUseCase and ExtendedTimersUI by forwarding each
 * call to it. It also supplies the BL with the current locale as a StateFlow taken from the
 * localization service. Timer state reaches callers through timers, which is the BL's own flow.
 * start launches the BL's start in this adapter's scope and returns at once, while the suspend
 * methods run in the caller's coroutine.
 */
package org.nortador.desktopapp.extendedtimers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.timers.ExtendedTimersUI
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.ExtendedTimersBL
import kotlin.time.Duration

class ExtendedTimersAdapter(
    private val extendedTimersBL: ExtendedTimersBL,
    localizationService: LocalizationService
) : ExtendedTimersUseCase, ExtendedTimersUI {
    /**
     * Owns the coroutines this adapter starts: the BL start call and the sharing of the locale
     * flow.
     */
    private val timersScope = CoroutineScope(Dispatchers.Default)
    /**
     * Maps each localization context to its locale string. WhileSubscribed keeps the upstream
     * collected only while someone is subscribed. The initial value is read from the current
     * context, so readers see a locale before the first emission.
     */
    private val locale: StateFlow<String> =
        localizationService.localizationContextFlow.map { it.locale }
            .stateIn(
                timersScope,
                SharingStarted.WhileSubscribed(),
                localizationService.localizationContextFlow.value.locale
            )

    override val timers: StateFlow<List<ExtendedTimer>> = extendedTimersBL.timers

    override fun start(
        onAdd: (String) -> Unit,
        onRemove: (String) -> Unit,
    ) {
        // Runs in timersScope, so the caller does not wait for the BL's start to finish; onAdd and
        // onRemove go to the BL unchanged.
        timersScope.launch { extendedTimersBL.start(locale, onAdd, onRemove) }
    }

    override fun create(
        id: String,
        tag: String?,
        style: ExtendedTimer.Style,
        time: Duration,
    ) = extendedTimersBL.create(id, tag, style, time)

    override suspend fun resume(id: String) = extendedTimersBL.resume(id)
    override suspend fun pause(id: String) = extendedTimersBL.pause(id)
    override suspend fun restart(id: String) = extendedTimersBL.restart(id)
    override suspend fun cancel(id: String) = extendedTimersBL.cancel(id)

    override suspend fun extend(
        id: String,
        duration: Duration,
    ) = extendedTimersBL.extend(id, duration)

    override fun show(id: String) = extendedTimersBL.show(id)

    override fun hide(id: String) = extendedTimersBL.hide(id)

    override fun compact(id: String) = extendedTimersBL.compact(id)

    override fun expand(id: String) = extendedTimersBL.expand(id)

    /**
     * Forwards to the BL's onPlayPauseClick, which holds the toggle logic.
     */
    override suspend fun playOrPause(id: String) = extendedTimersBL.onPlayPauseClick(id)
}
