/*
 * Sends uncaught coroutine failures to an SLF4J logger named "LogbackCoroutine" at error level,
 * with the throwable attached.
 */
package org.nortador.desktopapp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.slf4j.LoggerFactory

/**
 * The key given here becomes this element's context key. Coroutines look up their handler by
 * CoroutineExceptionHandler.Key.
 */
class LogbackCoroutineExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LoggerFactory.getLogger("LogbackCoroutine").error("", exception)
    }
}
