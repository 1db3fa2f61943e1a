/*
 * Logs each coroutine exception passed to this handler as an SLF4J error with an empty message, so
 * the logged throwable and its stack trace carry the detail.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.slf4j.LoggerFactory

class LogbackCoroutineExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LoggerFactory.getLogger("LogbackCoroutine").error("", exception)
    }
}
