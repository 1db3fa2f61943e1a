/*
 * Storage contract for logback events: add single events, fetch batches, remove old entries.
 */
package org.nortador.desktopapp.storage

import ch.qos.logback.classic.spi.ILoggingEvent

interface LoggingEventDao {
    fun add(loggingEvent: ILoggingEvent)

    fun getBatch(size: Int): List<ILoggingEvent>

    fun removeOldLoggingEntity()
}
