package org.nortador.sharedui.viewmodels.usecases

import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow
import org.nortador.timers.domain.ExtendedTimer

interface ExtendedTimersUseCase {

    /**
     * A StateFlow always holds a current list, readable through value without collecting.
     */
    val timers: StateFlow<List<ExtendedTimer>>

    fun create(id: String, tag: String?, style: ExtendedTimer.Style, time: Duration)

    /**
     * Only create, show, hide, compact and expand are plain calls; the others suspend, so call them from a
     * coroutine.
     */
    suspend fun resume(id: String)

    suspend fun pause(id: String)

    suspend fun restart(id: String)

    suspend fun cancel(id: String)

    suspend fun extend(id: String, duration: Duration)

    fun show(id: String)

    fun hide(id: String)

    fun compact(id: String)

    fun expand(id: String)

    suspend fun playOrPause(id: String)
}
