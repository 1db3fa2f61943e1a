/*
 * The UIHelper used when the platform is neither Mac nor Windows. Each call only writes a trace
 * entry naming its arguments and OS.os, and each Int-returning call gives 0.
 */
package org.nortador.solouihelper

import io.github.oshai.kotlinlogging.KotlinLogging

object DummySoloUIHelper : UIHelper {

    private val logger = KotlinLogging.logger { }

    /**
     * These expression bodies take the Unit result of logger.trace as their own return value,
     * which matches the interface's no-result methods.
     */
    override fun allowOverFullScreenApps() =
        logger.trace { "Dummy implementation for allowOverFullScreenApps() because is not needed on ${OS.os}" }

    override fun setWindowFlags(appName: String) =
        logger.trace { "Dummy implementation for setWindowFlags($appName) because is not needed on ${OS.os}" }

    override fun unHide() =
        logger.trace { "Dummy implementation for unHide() because is not needed on ${OS.os}" }

    /**
     * logger.trace yields Unit, so run { 0 } drops that value and makes the expression evaluate to
     * 0, as the Int return type requires.
     */
    override fun deactivateWindow(): Int =
        logger.trace { "Dummy implementation for deactivateWindow() because is not needed on ${OS.os}" }.run { 0 }

    override fun activateWindow() =
        logger.trace { "Dummy implementation for activateWindow() because is not needed on ${OS.os}" }

    override fun moveToFront() =
        logger.trace { "Dummy implementation for moveToFront() because is not needed on ${OS.os}" }

    override fun minimize(appName: String): Int {
        logger.trace { "Dummy implementation for minimize($appName) because is not needed on ${OS.os}" }
        return 0
    }

    override fun restore(appName: String): Int {
        logger.trace { "Dummy implementation for restore($appName) because is not needed on ${OS.os}" }
        return 0
    }

    /**
     * The Mac helper activates and raises windows here, but in this fallback the title is only
     * logged.
     */
    override fun activateWindow(windowTitle: String): Int {
        logger.trace { "Dummy implementation for activateWindow($windowTitle) because is not needed on ${OS.os}" }
        return 0
    }

}
