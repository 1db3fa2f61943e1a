package org.nortador.logfront.base

import org.slf4j.LoggerFactory

/** A named logger writing through SLF4J. */
class Logger private constructor(private val logger: org.slf4j.Logger) {
    fun debug(message: String) = logger.debug(message)

    fun error(message: String, throwable: Throwable) = logger.error(message, throwable)

    companion object {
        fun getInstance(name: String): Logger = Logger(LoggerFactory.getLogger(name))
    }
}
