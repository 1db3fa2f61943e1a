/*
 * Polls getApplicationScreen about once a second after startListening is called, and publishes
 * each result in a StateFlow that starts with the screen found at construction. StateFlow drops a
 * value equal to the current one, so collectors hear only of changes. The bounds getters read the
 * last published screen. Polling stops only when viewModelScope is cancelled.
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
    private val getApplicationScreen: GetApplicationScreen
) {
    private val _currentScreenState = MutableStateFlow(getApplicationScreen())
    val currentScreenState: StateFlow<Screen> = _currentScreenState.asStateFlow()

    /**
     * Each call starts another polling loop, so call it only once.
     */
    fun startListening(): CurrentScreenState = apply {
        viewModelScope.launch {
            while (true) {
                checkForScreenChange()
                delay(REFRESH_RATE_IN_MILLIS)
            }
        }
    }

    val currentScreenBounds: Rectangle2D get() = _currentScreenState.value.bounds

    val currentScreenVisualBounds: Rectangle2D get() = _currentScreenState.value.visualBounds

    private suspend fun checkForScreenChange() {
        _currentScreenState.emit(getApplicationScreen())
    }

    private companion object {
        @Deprecated("Use ViewEvent instead")
        const val REFRESH_RATE_IN_MILLIS = 1000L
    }
}
