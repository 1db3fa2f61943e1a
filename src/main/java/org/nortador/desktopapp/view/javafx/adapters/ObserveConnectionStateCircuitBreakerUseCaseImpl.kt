/*
 * Holds a connection flag that observers read through a read-only StateFlow view, and each update
 * call replaces it.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase

class ObserveConnectionStateCircuitBreakerUseCaseImpl : ObserveConnectionStateCircuitBreakerUseCase {
    /**
     * Starts as true, so observers see connected until the first update passes false.
     */
    private val _isConnected: MutableStateFlow<Boolean> = MutableStateFlow(true)
    override val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    override fun update(newValue: Boolean) {
        // Setting the current value again emits nothing new, because StateFlow skips equal values.
        _isConnected.update { newValue }
    }
}
