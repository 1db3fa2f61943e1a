/*
 * Provides a no-op SoloNativeUIHelper singleton. Each of its four window operations only logs its
 * argument at trace level and returns 0, without touching any native library.
 */
package org.nortador.solouihelper

import io.github.oshai.kotlinlogging.KotlinLogging

object DummySoloNativeUIHelper : SoloNativeUIHelper {

    override fun setWindowFlags(windowTitle: String): Int {
        logger.trace { "Dummy implementation for setWindowFlags($windowTitle) because is not needed on this OS" }
        return 0
    }

    override fun minimize(appName: String): Int {
        logger.trace { "Dummy implementation for minimize($appName) because is not needed on this OS" }
        return 0
    }

    override fun restore(appName: String): Int {
        logger.trace { "Dummy implementation for restore($appName) because is not needed on this OS" }
        return 0
    }

    override fun restoreAndActivate(windowTitle: String): Int {
        logger.trace { "Dummy implementation for restoreAndActivate($windowTitle) because is not needed on this OS"}
        return 0
    }

    /**
     * Declared after the methods but initialised with the object, so it exists before any of them
     * runs.
     */
    private val logger = KotlinLogging.logger {}

}
