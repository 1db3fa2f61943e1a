/*
 * Window-control operations that SoloUIHelper delegates to a Mac, Windows or logging-only
 * implementation, picked per platform.
 */
package org.nortador.solouihelper

interface UIHelper {
    fun allowOverFullScreenApps()

    fun setWindowFlags(appName: String)

    fun unHide()

    fun deactivateWindow(): Int

    fun activateWindow()

    fun moveToFront()

    fun minimize(appName: String): Int

    fun restore(appName: String): Int

    fun activateWindow(windowTitle: String): Int
}
