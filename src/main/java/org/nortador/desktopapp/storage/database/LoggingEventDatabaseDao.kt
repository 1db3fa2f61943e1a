/*
 * Stores rows of a type and a file path in a SQL table named log_file over a nullable JDBC
 * connection. Construction creates the table and drops a table named log, insert adds rows,
 * queryAll reads a limited batch with ids, delete removes one row by id, and vacuumDatabase
 * compacts the database. Every method does nothing when the connection is null, and failures while
 * running SQL are logged instead of thrown.
 */
package org.nortador.desktopapp.storage.database

import java.sql.Connection
import java.sql.SQLException
import kotlin.Triple
import mu.KotlinLogging

class LoggingEventDatabaseDao(
    private val connection: Connection?
) {
    private val logger = KotlinLogging.logger {}

    /**
     * Runs on construction, so the table exists before any insert or query; because both
     * statements share one try, a failed create also skips the drop.
     */
    init {
        connection?.createStatement()?.use {
            try {
                it.execute(CREATE_TABLE_SQL)
                // Clean old log table
                it.execute(DROP_OLD_LOG_TABLE)
            } catch (ex: SQLException) {
                logger.error(ex) { "Unable to create emergency logger temporary table" }
            }
        }
    }

    fun insert(type: String, absolutePath: String) {
        try {
            // Bound parameters keep type and path text out of the SQL itself; with a null
            // connection nothing is inserted and nothing is logged.
            connection?.prepareStatement("INSERT INTO log_file (type, absolute_path) VALUES(?, ?);")?.use {
                it.setString(1, type)
                it.setString(2, absolutePath)
                // Execute insert sql
                it.executeUpdate()
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to insert log entry in the database" }
        }
    }

    fun queryAll(limit: Int): List<Triple<Long, String, String>> {
        // A zero or negative limit returns an empty list without touching the database.
        if (limit <= 0) return emptyList()
        return try {
            connection?.createStatement()
                ?.use {
                    // There is no ORDER BY, so which rows fill the limit is left to the database.
                    val rs = it.executeQuery("SELECT id, type, absolute_path FROM log_file LIMIT $limit;")
                    val queryResult = mutableListOf<Triple<Long, String, String>>()

                    while (rs.next()) {
                        // Column indexes 1 to 3 follow the SELECT order of id, type,
                        // absolute_path.
                        val id = rs.getLong(1)
                        val type = rs.getString(2)
                        val absolutePath = rs.getString(3)
                        val eventParams = Triple(id, type, absolutePath)
                        queryResult.add(eventParams)
                    }

                    queryResult
                } ?: emptyList()
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to query log entries in the database" }
            emptyList()
        }
    }

    fun delete(id: Long): Boolean {
        return try {
            connection?.createStatement()?.use {
                // Because id is a Long, the interpolated text is only digits; the result is true
                // only when a row matched, so deleting an id that is already gone returns false.
                val modifiedCount = it.executeUpdate("DELETE FROM log_file WHERE id = $id;")
                modifiedCount > 0
            } ?: false
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to delete old log entry" }
            false
        }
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
         * The newline and indentation are only whitespace inside the SQL; id is the integer
         * primary key, so inserts that omit it get one assigned.
         */
        const val CREATE_TABLE_SQL = "\n" +
                "            CREATE TABLE IF NOT EXISTS log_file (\n" +
                "                id integer PRIMARY KEY,\n" +
                "                type TEXT NOT NULL,\n" +
                "                absolute_path TEXT NOT NULL\n" +
                "            );\n" +
                "        "

        const val VACUUM_SQLITE = "VACUUM;"

        const val DROP_OLD_LOG_TABLE = "\n" +
                "            DROP TABLE IF EXISTS log;\n" +
                "        "
    }
}
