/*
 * Persists logback logging events in a lazily opened Xodus entity store as Java-serialized blobs
 * and returns them oldest first. add snapshots each event and saves it with its timestamp.
 * getBatch reads, deserializes and deletes a batch in one transaction, so events from a committed
 * batch are not returned again.
 */
package org.nortador.desktopapp.storage.impl

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEventVO
import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import org.joda.time.DateTime
import org.nortador.desktopapp.storage.LoggingEventDao
import org.nortador.desktopapp.storage.model.LogEventEntity
import org.nortador.desktopapp.storage.model.LoggingEventEntity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

internal class LoggingEventDaoImpl(
    private val store: Lazy<TransientEntityStore>
) : LoggingEventDao {

    override fun add(loggingEvent: ILoggingEvent) {
        // Built before the transaction opens, as a serializable snapshot of the event.
        val eventToSerialize = LoggingEventVO.build(loggingEvent)
        store.value.transactional {
            LogEventEntity.new {
                timestamp = DateTime(loggingEvent.timeStamp)
                this.loggingEvent = serialize(eventToSerialize)
            }
        }
    }

    // Returns the oldest stored events and removes them from the store.
    override fun getBatch(size: Int): List<ILoggingEvent> {
        return store.value.transactional {
            // Sorted by ascending timestamp, so take(size) keeps the size oldest entries.
            val events = LogEventEntity.all().sortedBy(LogEventEntity::timestamp).take(size).toList()
            // Deserialized before deletion, while the entities' blobs are still readable.
            val result = events.map { deserialize(it.loggingEvent) }
            events.forEach { it.delete() }
            result
        }
    }

    override fun removeOldLoggingEntity() {
        store.value.transactional {
            // Drops all stored entities of the older LoggingEventEntity type, found by its simple
            // class name.
            store.value.deleteEntityTypeRefactoring(LoggingEventEntity::class.simpleName!!)
        }
    }

    internal fun serialize(loggingEvent: LoggingEventVO): InputStream {
        val byteArrayStream = ByteArrayOutputStream()
        ObjectOutputStream(byteArrayStream).use {
            it.writeObject(loggingEvent)
            it.flush()
        }
        // The object stream is closed by use first, so all written bytes reach byteArrayStream.
        return ByteArrayInputStream(byteArrayStream.toByteArray())
    }

    internal fun deserialize(serialized: InputStream): LoggingEventVO {
        return ObjectInputStream(serialized).use { it.readObject() as LoggingEventVO }
    }
}
