/*
 * Holds UI state as read-only StateFlows backed by private mutable ones, so only these methods
 * change the values while observers collect each update.
 */
package org.nortador.desktopapp.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class UIState(appTitle: String, version: String) {

    private val _userLoggedIn = MutableStateFlow(false)
    val userLoggedIn = _userLoggedIn.asStateFlow()

    private val _userPicture = MutableStateFlow<String?>(null)
    val userPicture = _userPicture.asStateFlow()

    private val _appTitle = MutableStateFlow(appTitle)
    val appTitle = _appTitle.asStateFlow()

    private val _version = MutableStateFlow(version)
    val version = _version.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    fun userLoggedIn() {
        _userLoggedIn.value = true
    }

    /**
     * Clears the picture together with the flag, so no picture is left from the previous session.
     */
    fun userLoggedOut() {
        _userLoggedIn.value = false
        _userPicture.value = null
    }

    /**
     * StateFlow skips values equal to the current one, so setting the same message twice in a row
     * emits it only once.
     */
    fun setErrorMessage(errorMessage: String) {
        _errorMessage.value = errorMessage
    }
}
