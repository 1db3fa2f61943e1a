package org.nortador.sharedui.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

interface BaseViewModel {
    fun onClearViewModel()
}

/**
 * Clearing the view model cancels every coroutine it started in [viewModelScope].
 */
abstract class BaseViewModelImpl(protected val viewModelScope: CoroutineScope) : BaseViewModel {
    override fun onClearViewModel() {
        viewModelScope.cancel()
    }
}

/**
 * Lets a call through only when at least [intervalMs] passed since the last call let through.
 */
class Debouncer(private val intervalMs: Long) {
    private var lastAccepted = 0L

    @Synchronized
    fun debounce(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastAccepted < intervalMs) return false
        lastAccepted = now
        return true
    }
}
