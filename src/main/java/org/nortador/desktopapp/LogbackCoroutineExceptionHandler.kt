/*
 * Coroutine context element that writes unhandled coroutine exceptions to the SLF4J logger named
 * LogbackCoroutine at error level.
 */
package org.nortador.desktopapp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.slf4j.LoggerFactory

/** Sends uncaught coroutine exceptions to the log. */
internal class LogbackCoroutineExceptionHandler(key: CoroutineExceptionHandler.Key): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The message is empty, so the logged text comes from the exception and its stack trace;
        // the coroutine context argument is not used.
        LoggerFactory.getLogger("LogbackCoroutine").error("", exception)
    }
}
