package org.nortador.sharedui.viewmodels.usecases

import javafx.collections.ListChangeListener
import javafx.geometry.Rectangle2D
import javafx.stage.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Stores the state of the screens
 */
class CurrentScreenState(
    private val viewModelScope: CoroutineScope,
    private val getApplicationScreen: GetApplicationScreen
) {

    /**
     * Builds the screen state upon changes
     */
    private val _currentScreenState = MutableStateFlow(
        run {
            //obtain the default state on startup
            val activeScreenIndex = getApplicationScreen.activeScreenIndex
            // Built eagerly at construction, so a state exists before startListening is called.
            val screens = Screen.getScreens()
            buildCurrentScreenState(activeScreenIndex, screens)
        }
    )

    /**
     * Observer for the Screen State changes
     */
    val currentScreenState = _currentScreenState.asStateFlow()

    /**
     * Starts listening for changes on the screen configuration and builds the current state
     */
    fun startListening(): CurrentScreenState {
        // Each call registers another listener, so calling twice emits every change twice.
        Screen.getScreens().addListener(
            ListChangeListener {
                // The listener callback cannot suspend, so the update is launched in
                // viewModelScope.
                viewModelScope.launch {
                    val activeScreenIndex = getApplicationScreen.activeScreenIndex
                    // it.list is the whole current screen list, not only the changed entries.
                    updateScreenState(activeScreenIndex, it.list)
                }
            }
        )
        //returns itself to allow builder-style chaining
        return this
    }

    /**
     * Returns the dimensions of the current Screen.
     * The bounds are specified in the virtual coordinate system.
     *
     * @return Dimensions of the current Screen
     */
    fun getCurrentScreenBounds(): Rectangle2D{
        return _currentScreenState.value.screen.bounds
    }

    /**
     * Returns the visual bounds of the current Screen.
     * The visual bounds are specified in the virtual coordinate system.
     *
     * @return Visual bounds of the current Screen
     */
    fun getCurrentScreenVisualBounds(): Rectangle2D{
        return _currentScreenState.value.screen.visualBounds
    }

    /**
     * Sets active screen index to use
     */
    suspend fun setActiveScreenIndex(activeScreen: Int) {
        // Written first because the rebuilt state takes its screen from getApplicationScreen().
        getApplicationScreen.activeScreenIndex = activeScreen
        // Reuses the last stored snapshot instead of querying Screen.getScreens() again.
        val screens = _currentScreenState.value.screens
        updateScreenState(activeScreen, screens)
    }

    /**
     * Build the screen state from the given information
     */
    private fun buildCurrentScreenState(screenIndex: Int, screens: List<Screen>): ScreenState {
        return ScreenState(
            screen = getApplicationScreen(),
            screenIndex = screenIndex,
            screens = buildList {
                // Copies the list so the state keeps a snapshot, not the live observable list.
                addAll(screens)
            }
        )
    }

    /**
     * Builds a new screen state and emits the value
     */
    private suspend fun updateScreenState(activeScreen: Int, screens: List<Screen>) {
        _currentScreenState.emit(
            buildCurrentScreenState(
                screenIndex = activeScreen,
                screens = screens
            )
        )
    }

}
