/*
 * Holds shared restart settings for subclasses: the restart delay from the stage config and the
 * app.dir system property, both read once at construction.
 */
package org.nortador.desktopapp.service.impl

import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.RestartFunction

open class BaseRestartFunction(config: StageConfig) : RestartFunction {
  protected val logger: KLogger = KotlinLogging.logger {}
  protected val restartDelay: Long = config.applicationConfig.updateRestartDelay
  private val appDir: String? = System.getProperty("app.dir", null)

  override fun execute(): Nothing {
    logger.debug { "Base restart" }
    TODO()
  }

  /**
   * Returns app.dir when it is set and not blank, logging it; a null, empty or whitespace-only
   * value throws RuntimeException.
   */
  protected fun getAppDir(): String =
    appDir.takeUnless {
        it.isNullOrBlank()
      }?.also { appDir ->
        logger.debug { "appDir: $appDir" }
      } ?: throw RuntimeException("No appDir set, unable to perform restart")
}
