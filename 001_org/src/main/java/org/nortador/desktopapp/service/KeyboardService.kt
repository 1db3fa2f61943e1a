package org.nortador.desktopapp.service

interface KeyboardService {
    /**
     * Presses the java.awt.event.KeyEvent key codes together, then releases them.
     */
    fun processCodes(codes: List<Int>)
}
