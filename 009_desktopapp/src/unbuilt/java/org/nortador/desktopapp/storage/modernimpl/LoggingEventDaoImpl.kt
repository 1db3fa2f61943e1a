/*
 * Stores logback events in a database as Java-serialized blobs and returns them in batches that
 * are removed once read. add snapshots each event before serializing it, getBatch decodes a page
 * of rows and then deletes them, and cleanup asks the database to vacuum.
 */
package org.nortador.desktopapp.storage.modernimpl

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEventVO
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.nortador.desktopapp.storage.LoggingEventDao
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao

class LoggingEventDaoImpl(private val loggingEventDatabaseDao: LoggingEventDatabaseDao) :
    LoggingEventDao {

    override fun add(loggingEvent: ILoggingEvent) {
        // The snapshot copies the event's data into a serializable value object, so the live event
        // itself never has to be serialized.
        val eventToSerialize = LoggingEventVO.build(loggingEvent)
        loggingEventDatabaseDao.insert(loggingEvent.timeStamp, serialize(eventToSerialize))
    }

    override fun getBatch(size: Int): List<ILoggingEvent> {
        val events = loggingEventDatabaseDao.queryAll(size)
        val result = events.map {
            deserialize(it.third)
        }
        // Deletion runs only after every row has been decoded, so if one read throws, no row of
        // the batch is deleted.
        events.forEach {
            loggingEventDatabaseDao.delete(it.first)
        }

        return result
    }

    override fun cleanup() {
        loggingEventDatabaseDao.vacuumDatabase()
    }

    private fun serialize(loggingEvent: LoggingEventVO): ByteArray {
        val byteArrayStream = ByteArrayOutputStream()
        ObjectOutputStream(byteArrayStream).use {
            it.writeObject(loggingEvent)
            it.flush()
        }
        return byteArrayStream.toByteArray()
    }

    private fun deserialize(serialized: ByteArray): LoggingEventVO {
        ObjectInputStream(ByteArrayInputStream(serialized)).use {
            // The cast throws ClassCastException if the bytes hold some other type.
            return it.readObject() as LoggingEventVO
        }
    }
}
