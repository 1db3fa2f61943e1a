/*
 * Adapts the database DAO to the LoggingEventDao interface and drops the row ids from the results.
 * getBatch reads and then deletes, so each returned entry is consumed and is not returned again.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.LoggingEventDao
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao

class LoggingEventDaoImpl constructor(private val loggingEventDatabaseDao: LoggingEventDatabaseDao) : LoggingEventDao {
    override fun add(fileType: String, fileAbsolutePath: String) {
        loggingEventDatabaseDao.insert(fileType, fileAbsolutePath)
    }

    override fun getBatch(size: Int): List<Pair<String, String>> {
        val logEvents = loggingEventDatabaseDao.queryAll(size)
        return logEvents
            .map { logEventParams -> logEventParams.second to logEventParams.third }
            .also {
                // The deletes run only after the mapped list is built, one per row, and their
                // results are ignored; a row whose delete fails can come back in a later batch.
                logEvents.forEach { logEventParams ->
                    loggingEventDatabaseDao.delete(logEventParams.first)
                }
            }
    }

    override fun cleanup() {
        loggingEventDatabaseDao.vacuumDatabase()
    }
}
