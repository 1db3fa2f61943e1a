/*
 * Chooses one LoggingEventDao backend when constructed and forwards add, getBatch and
 * removeOldLoggingEntity to it for the object's whole lifetime. When useModernPreferences is true,
 * the SQLite-backed implementation is used. Otherwise the store-backed one is used.
 */
package org.nortador.desktopapp.storage.transitionimpl

import ch.qos.logback.classic.spi.ILoggingEvent
import jetbrains.exodus.database.TransientEntityStore
import kotlin.Lazy
import org.nortador.desktopapp.storage.LoggingEventDao
import org.nortador.desktopapp.storage.impl.LoggingEventDaoImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

class LoggingEventDaoTransitionImpl(
    useModernPreferences: Boolean,
    store: Lazy<TransientEntityStore>,
    database: SqliteDatabase,
) : LoggingEventDao {

    /**
     * This class never reads the Lazy store's value itself; it only hands the Lazy on when the
     * flag is false.
     */
    private val loggingEventDaoImpl: LoggingEventDao = if (useModernPreferences) {
        LoggingEventDaoModernImpl(database)
    } else {
        LoggingEventDaoImpl(store)
    }

    override fun add(loggingEvent: ILoggingEvent) {
        loggingEventDaoImpl.add(loggingEvent)
    }

    /**
     * The size is passed through unchanged, so any limits on it are enforced by the chosen
     * backend.
     */
    override fun getBatch(size: Int): List<ILoggingEvent> {
        return loggingEventDaoImpl.getBatch(size)
    }

    override fun cleanup() {
        // No-op: cleanup is not delegated to the underlying implementation
    }

    override fun removeOldLoggingEntity() {
        loggingEventDaoImpl.removeOldLoggingEntity()
    }
}
