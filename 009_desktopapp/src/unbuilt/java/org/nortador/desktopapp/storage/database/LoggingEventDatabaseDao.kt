/*
 * Stores log entries as timestamped byte blobs in a `log` table over a JDBC connection that may be
 * null, in which case every call does nothing and reads return empty or false. The constructor
 * creates the table if it is absent, so it runs before any insert, read or delete. Callers insert
 * entries, read the oldest ones in timestamp order together with their generated ids, delete those
 * ids once handled, and may vacuum to reclaim space. Each SQLException is logged and swallowed
 * rather than thrown.
 */
package org.nortador.desktopapp.storage.database

import java.sql.Connection
import java.sql.SQLException
import mu.KLogger
import mu.KotlinLogging

class LoggingEventDatabaseDao(private val connection: Connection?) {

    private val logger: KLogger = KotlinLogging.logger {}

    init {
        connection?.createStatement()?.use { st ->
            try {
                st.execute(CREATE_TABLE_SQL)
            } catch (ex: SQLException) {
                logger.error(ex) { "Unable to create emergency logger temporary table" }
            }
        }
    }

    fun insert(timestamp: Long, entry: ByteArray) {
        try {
            connection?.prepareStatement("INSERT INTO log (timestamp, entry) VALUES(?, ?);")?.use { ps ->
                ps.setLong(1, timestamp)
                ps.setBytes(2, entry)
                ps.executeUpdate()
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to insert log entry in the database" }
        }
    }

    fun queryAll(limit: Int): List<Triple<Long, Long, ByteArray>> {
        // A limit of zero or less returns an empty list without touching the database.
        if (limit <= 0) return emptyList()
        try {
            connection?.createStatement()?.use { st ->
                val rs = st.executeQuery("SELECT id, timestamp, entry FROM log ORDER BY timestamp ASC LIMIT $limit;")
                // This return sits inside the inline use block, so it exits queryAll directly and
                // the statement closes after the rows are copied; the empty list at the end is
                // reached only with no connection or after a caught error.
                return buildList {
                    while (rs.next()) {
                        val id = rs.getLong(1)
                        val timestamp = rs.getLong(2)
                        val entry = rs.getBytes(3)
                        add(Triple(id, timestamp, entry))
                    }
                }
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to query log entries in the database" }
        }
        return emptyList()
    }

    fun delete(id: Long): Boolean {
        try {
            // Returns true only when a row with that id existed and was removed.
            connection?.createStatement()?.use { st ->
                return st.executeUpdate("DELETE FROM log WHERE id = $id;") > 0
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to delete old log entry" }
        }
        return false
    }

    fun vacuumDatabase() {
        connection?.createStatement()?.use {
            try {
                it.execute(VACUUM_SQLITE)
            } catch (ex: SQLException) {
                logger.error(ex) { "Unable to vacuum sqlite database" }
            }
        }
    }

    companion object {

        /**
         * An integer primary key is filled in automatically when insert omits it; queryAll hands
         * that id back so delete can target the row.
         */
        const val CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS log (
                id integer PRIMARY KEY,
                timestamp integer NOT NULL,
                entry blob NOT NULL
            );
        """
        const val VACUUM_SQLITE = "VACUUM;"

    }

}
