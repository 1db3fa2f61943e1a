/*
 * Coroutine exception handler that logs each exception it receives at error level to the SLF4J
 * logger named LogbackCoroutine. It is a coroutine context element stored under the key the caller
 * passes.
 */
package org.nortador.desktopapp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.slf4j.LoggerFactory

/**
 * Regular logback logger catching coroutine exceptions
 */
class LogbackExceptionHandler(key: CoroutineExceptionHandler.Key) :
    CoroutineExceptionHandler,
    AbstractCoroutineContextElement(key) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The empty message leaves the exception and its stack trace as the whole log entry.
        LoggerFactory.getLogger("LogbackCoroutine").error("", exception)
    }
}
