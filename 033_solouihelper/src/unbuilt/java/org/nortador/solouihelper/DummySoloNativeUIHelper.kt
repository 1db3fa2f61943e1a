/*
 * A no-op version of the native helper contract. Each of its three calls only writes a trace entry
 * with its argument and the value of OS.os, then returns 0 without touching any window.
 */
package org.nortador.solouihelper

import io.github.oshai.kotlinlogging.KotlinLogging

object DummySoloNativeUIHelper : SoloNativeUIHelper {

    /**
     * The trace messages are lambdas, so each string is built only when trace logging is enabled.
     */
    private val logger = KotlinLogging.logger {}

    override fun setWindowFlags(windowTitle: String): Int {
        logger.trace { "Dummy implementation for setWindowFlags($windowTitle) because is not needed on ${OS.os}" }
        return 0
    }

    override fun minimize(appName: String): Int {
        logger.trace { "Dummy implementation for minimize($appName) because is not needed on ${OS.os}" }
        return 0
    }

    override fun restore(appName: String): Int {
        logger.trace { "Dummy implementation for restore($appName) because is not needed on ${OS.os}" }
        return 0
    }

}
