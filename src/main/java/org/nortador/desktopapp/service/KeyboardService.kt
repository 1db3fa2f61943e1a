package org.nortador.desktopapp.service

/**
 * Presses keys of this computer's keyboard.
 */
interface KeyboardService {
    fun processCodes(keyCodes: List<Int>)
    fun scrollUp()
    fun scrollDown()
    fun volumeUp()
    fun volumeDown()
    fun lockScreen()
    fun missionControl()
    fun takeScreenshot()
}
