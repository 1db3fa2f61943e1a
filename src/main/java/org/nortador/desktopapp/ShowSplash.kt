/*
 * Shared callback that shows the splash screen.
 */
package org.nortador.desktopapp

import org.nortador.sharedui.splash.SplashScreen

internal val showSplash: () -> Unit = {
    SplashScreen.show()
}
