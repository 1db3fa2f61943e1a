/*
 * Stores Logback events as Java-serialized LoggingEventVO blobs in a SqliteDatabase and returns
 * them in batches. add snapshots an event into a LoggingEventVO and inserts the bytes with the
 * event's timestamp. getBatch reads up to size rows, deserializes each one and then deletes every
 * returned row by its id, so a stored event is returned only once.
 */
package org.nortador.desktopapp.storage.modernimpl

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEventVO

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import org.nortador.desktopapp.storage.LoggingEventDao

class LoggingEventDaoModernImpl(
    private val database: SqliteDatabase,
) : LoggingEventDao {

    override fun add(loggingEvent: ILoggingEvent) {
        val eventToSerialize = LoggingEventVO.build(loggingEvent)
        database.insert(
            timeStamp = loggingEvent.timeStamp,
            log = serialize(eventToSerialize!!)
        )
    }

    override fun getBatch(size: Int): List<ILoggingEvent> {
        val events = database.queryAll(size)
        return events.map {
            // The third element of each row holds the serialized bytes. All rows are deserialized
            // before any row is deleted, so an exception here leaves the whole batch in storage.
            deserialize(it.third as ByteArray)
        }.also {
            events.forEach { item ->
                database.delete(item.first.toLong())
            }
        }
    }

    override fun removeOldLoggingEntity() {
    }

    private fun serialize(loggingEvent: LoggingEventVO): ByteArray {
        val byteArrayStream = ByteArrayOutputStream()
        ObjectOutputStream(byteArrayStream).use {
            it.writeObject(loggingEvent)
            it.flush()
        }
        return byteArrayStream.toByteArray()
    }

    private fun deserialize(serialized: ByteArray) = ObjectInputStream(
        ByteArrayInputStream(serialized)
    ).use {
        it.readObject() as LoggingEventVO
    }
}
