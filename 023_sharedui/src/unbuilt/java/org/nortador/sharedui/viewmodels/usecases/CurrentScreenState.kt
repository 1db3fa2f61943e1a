/*
 * Keeps the latest ScreenState in a StateFlow, built from the active screen index held by
 * getApplicationScreen, the screen that invoking it returns, and a copy of the JavaFX screen list.
 * The init block builds the first value synchronously. Afterwards, either a screen-list change
 * seen by the listener from startListening or a call to setActiveScreenIndex rebuilds the state
 * and emits it.
 */
package org.nortador.sharedui.viewmodels.usecases

import javafx.collections.ListChangeListener
import javafx.geometry.Rectangle2D
import javafx.stage.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CurrentScreenState(
    private val viewModelScope: CoroutineScope,
    internal val getApplicationScreen: GetApplicationScreen
) {

    private val _currentScreenState: MutableStateFlow<ScreenState>
    val currentScreenState: StateFlow<ScreenState>

    init {
        val activeScreenIndex = getApplicationScreen.activeScreenIndex
        val screens = Screen.getScreens()
        val initialValue = buildCurrentScreenState(activeScreenIndex, screens)
        _currentScreenState = MutableStateFlow(initialValue)
        currentScreenState = _currentScreenState.asStateFlow()
    }

    /**
     * Rebuilds only start after this call, and each call adds one more listener. It returns this
     * so that a call can be chained right after construction.
     */
    fun startListening(): CurrentScreenState {
        Screen.getScreens().addListener(
            ListChangeListener { c ->
                viewModelScope.launch {
                    // Rebuild the state whenever the set of screens changes
                    updateScreenState(getApplicationScreen.activeScreenIndex, c.list)
                }
            })

        return this
    }

    /**
     * Both getters read the latest emitted state, so they reflect the last rebuild and not a fresh
     * query.
     */
    fun getCurrentScreenBounds(): Rectangle2D = _currentScreenState.value.screen.bounds
    fun getCurrentScreenVisualBounds(): Rectangle2D = _currentScreenState.value.screen.visualBounds

    /**
     * The index is stored before the rebuild, so the stored index and the emitted screenIndex
     * agree. The screen list is reused from the last state.
     */
    suspend fun setActiveScreenIndex(activeScreen: Int) {
        getApplicationScreen.activeScreenIndex = activeScreen
        // Manually trigger the update
        updateScreenState(activeScreen, _currentScreenState.value.screens)
    }

    private  fun buildCurrentScreenState(screenIndex: Int, screens: List<Screen>): ScreenState {
        val screen = getApplicationScreen()
        // Copying keeps an emitted state from changing later when the observable screen list is
        // mutated.
        val screensCopy = screens.toList()
        return ScreenState(
            screen = screen,
            screenIndex = screenIndex,
            screens = screensCopy
        )
    }

    internal suspend fun updateScreenState(activeScreen: Int, screens: List<Screen>) {
        val currentScreenState = buildCurrentScreenState(activeScreen, screens)
        _currentScreenState.emit(currentScreenState)
    }

}
