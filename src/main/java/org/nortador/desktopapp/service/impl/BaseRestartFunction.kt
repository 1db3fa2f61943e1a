package org.nortador.desktopapp.service.impl

import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.RestartFunction

open class BaseRestartFunction(config: StageConfig) : RestartFunction {

    protected val logger: KLogger = KotlinLogging.logger {}
    protected val restartDelay: Long = config.applicationConfig.updateRestartDelay
    /**
     * Read once at construction; later changes to the property are ignored.
     */
    private val appDir: String? = System.getProperty("app.dir", null)

    /**
     * Default only logs; hosts override it.
     */
    override fun execute() {
        logger.debug { "Restart function not implemented for host" }
    }

    /**
     * Return the application directory from the `app.dir` system property, or throw a [RuntimeException] if it is not set.
     */
    protected fun getAppDir(): String {
        // Blank counts as unset, same as missing.
        if (appDir.isNullOrBlank()) {
            throw RuntimeException("No appDir set, unable to perform restart")
        } else {
            logger.debug { "appDir: $appDir" }

            return appDir
        }
    }

}
