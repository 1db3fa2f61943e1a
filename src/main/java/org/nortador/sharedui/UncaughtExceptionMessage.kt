package org.nortador.sharedui

/**
 * Fixed log text; the string carries no details of the exception.
 */
internal object UncaughtExceptionMessage : () -> Any? {
    override fun invoke(): Any {
        return "Uncaught exception"
    }
}
