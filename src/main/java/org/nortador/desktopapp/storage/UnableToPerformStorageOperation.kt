/*
 * Exception that wraps the cause of a failed storage operation.
 */
package org.nortador.desktopapp.storage

class UnableToPerformStorageOperation(e: Throwable) : Exception(e)
