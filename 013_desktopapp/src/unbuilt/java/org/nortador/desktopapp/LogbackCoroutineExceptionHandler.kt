/*
 * Supplies a coroutine exception handler that sends uncaught coroutine exceptions to an SLF4J
 * logger named LogbackCoroutine at error level.
 */
package org.nortador.desktopapp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.slf4j.LoggerFactory

/**
 * Log unhandled exceptions from coroutines using logback logger
 */
internal class LogbackCoroutineExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /**
     * The context is ignored, and the logger is looked up on every call; the message is empty, so
     * the exception's stack trace carries all the detail.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val logger = LoggerFactory.getLogger("LogbackCoroutine")
        logger.error("", exception)
    }
}
