package org.nortador.desktopapp

import org.nortador.desktopapp.view.wrapper.DesktopWrapper

class SoloAppWrapper(val desktopWrapper: DesktopWrapper) {

    /**
     * Installs the quit strategy before the main stage opens, so it is already in place while the
     * app runs.
     */
    fun start() {
        desktopWrapper.setQuitStrategy()
    }
}
