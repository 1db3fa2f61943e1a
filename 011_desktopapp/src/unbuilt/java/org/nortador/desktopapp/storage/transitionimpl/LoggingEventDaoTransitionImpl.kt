/*
 * Forwards logging-event storage to a SqliteDatabase-backed implementation when
 * useModernPreferences is true, or to the entity-store one otherwise. Adding events, fetching them
 * in batches and pruning all go through that one backend.
 */
package org.nortador.desktopapp.storage.transitionimpl

import ch.qos.logback.classic.spi.ILoggingEvent
import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.LoggingEventDao
import org.nortador.desktopapp.storage.impl.LoggingEventDaoImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

internal class LoggingEventDaoTransitionImpl(
    useModernPreferences: Boolean,
    store: Lazy<TransientEntityStore>,
    database: SqliteDatabase
) : LoggingEventDao {
    /**
     * Unlike the other transition classes, the modern branch here takes the SQLite database rather
     * than the preferences file.
     */
    private val loggingEventDaoImpl: LoggingEventDao =
        if (useModernPreferences) {
            LoggingEventDaoModernImpl(database)
        } else {
            LoggingEventDaoImpl(store)
        }

    override fun add(loggingEvent: ILoggingEvent) = loggingEventDaoImpl.add(loggingEvent)

    /**
     * size is passed through as given; MigrationUseCase uses 1000 and stops at the first empty
     * list.
     */
    override fun getBatch(size: Int): List<ILoggingEvent> = loggingEventDaoImpl.getBatch(size)

    override fun removeOldLoggingEntity() = loggingEventDaoImpl.removeOldLoggingEntity()
}
