/*
 * Logs every uncaught coroutine exception at error level through the SLF4J logger named
 * LogbackCoroutine.
 */
package org.nortador.desktopapp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.slf4j.LoggerFactory

/**
 * The context key is supplied by the caller rather than fixed here.
 */
class LogbackCoroutineExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key = key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LoggerFactory.getLogger("LogbackCoroutine").error("", exception)
    }
}
