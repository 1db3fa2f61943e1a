/*
 * Sends uncaught coroutine exceptions to an SLF4J logger named LogbackCoroutine at error level,
 * with an empty message and the throwable attached.
 */
package org.nortador.desktopapp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.slf4j.LoggerFactory

/**
 * The context key comes from the caller. handleException ignores the failing coroutine's context
 * and logs only the throwable.
 */
class LogbackCoroutineExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
        val logger = LoggerFactory.getLogger("LogbackCoroutine")
        logger.error("", exception)
    }
}
