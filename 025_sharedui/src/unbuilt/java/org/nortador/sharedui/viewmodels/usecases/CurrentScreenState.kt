/*
 * Keeps a StateFlow of the screen the application is on. It is seeded from getApplicationScreen at
 * construction and refreshed once a second after startListening launches a polling loop in
 * viewModelScope. The bounds getters read from the latest value.
 */
package org.nortador.sharedui.viewmodels.usecases

import javafx.geometry.Rectangle2D
import javafx.stage.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CurrentScreenState(
    private val viewModelScope: CoroutineScope,
    private val getApplicationScreen: GetApplicationScreen,
) {

    private companion object {
        const val REFRESH_RATE_IN_MILLIS = 1000L
    }

    private val _currentScreenState = MutableStateFlow(getApplicationScreen())
    val currentScreenState: StateFlow<Screen> = _currentScreenState.asStateFlow()

    fun startListening(): CurrentScreenState {
        // The loop runs until viewModelScope is cancelled, and each call to startListening
        // launches another loop.
        viewModelScope.launch {
            // Polls the screen the application is on and publishes it
            while (true) {
                checkForScreenChange()
                delay(REFRESH_RATE_IN_MILLIS)
            }
        }
        return this
    }

    fun getCurrentScreenBounds(): Rectangle2D {
        return _currentScreenState.value.bounds
    }

    fun getCurrentScreenVisualBounds(): Rectangle2D = _currentScreenState.value.visualBounds

    private suspend fun checkForScreenChange() {
        // The StateFlow notifies collectors only when the new screen is not equal to the current
        // one.
        _currentScreenState.emit(getApplicationScreen())
    }
}
