package org.nortador.desktopapp.storage.modernimpl

import java.io.File
import java.nio.file.Paths
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import mu.KLogger
import mu.KotlinLogging

/**
 * Class providing an interface to persist log entries in the SQLite database.
 */
class SqliteDatabase(path: String) {
    companion object {
        const val DATABASE_FILE_NAME = "mm-desktop.db"

        /**
         * SQL statement to create the single table in the database.
         */
        const val CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS log (
                id integer PRIMARY KEY,
                timestamp integer NOT NULL,
                entry blob NOT NULL
            );
        """
    }

    /**
     * Logger instance.
     */
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Absolute path of the database file inside the given directory.
     */
    private val databasePath = Paths.get(path, DATABASE_FILE_NAME).toAbsolutePath().toString()

    /**
     * Database connection [Connection].
     */
    private val connection = try {
        // If opening fails, connection stays null and every method below does nothing, returning
        // an empty list or false.
        DriverManager.getConnection("jdbc:sqlite:$databasePath")?.also {
            // To force the connection to actually be established:
            it.metaData

            // Setup the database before returning
            it.createStatement().use { statement ->
                try {
                    // IF NOT EXISTS keeps rows already in an existing file across restarts. A
                    // failure here is only logged and the connection is still kept, so later calls
                    // fail one by one.
                    statement.execute(CREATE_TABLE_SQL)
                } catch (ex: SQLException) {
                    logger.error(ex) { "Unable to create emergency logger temporary table" }
                }
            }
        }
    } catch (ex: SQLException) {
        logger.error(ex) { "Unable to open or create emergency logger database" }
        null
    }

    /**
     * Closes and deletes the database.
     */
    fun deleteDatabase() {
        // The connection is closed before the file is removed. It stays non-null, so later calls
        // throw SQLException, which they catch and log.
        connection?.close()

        // The result is ignored; a missing file is not an error.
        File(databasePath).delete()
    }

    /**
     * Inserts a new entry in database.
     *
     * @param timestamp Time at which the entry was generated.
     * @param entry The serialized log entry payload as it was received from in-app logger.
     */
    fun insert(timestamp: Long, entry: ByteArray) {
        try {
            // id is left out so SQLite assigns it, because an integer PRIMARY KEY column takes the
            // rowid.
            connection?.prepareStatement("INSERT INTO log (timestamp, entry) VALUES(?, ?);")
                ?.use { statement ->
                    statement.setLong(1, timestamp)
                    statement.setBytes(2, entry)

                    statement.executeUpdate()
                }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to insert log entry in the database" }
        }
    }

    /**
     * Queries the first [limit] rows ordered by ascending timestamp.
     *
     * @param limit Maximum number of rows to return at any single query call.
     *
     * @return A [List] of [Triple] of an entry's id, timestamp and its serialized payload
     */
    fun queryAll(limit: Int): List<Triple<Long, Long, ByteArray>> {
        // Zero or a negative limit returns an empty list without a query. Because limit is an Int,
        // interpolating it adds only digits.
        if (limit <= 0) {
            return listOf()
        }

        // A null connection and an SQLException both end in an empty list.
        return try {
            connection?.createStatement()?.use { statement ->
                val resultSet =
                    statement.executeQuery(
                        "SELECT id, timestamp, entry FROM log ORDER BY timestamp ASC LIMIT $limit;"
                    )

                buildList {
                    while (resultSet.next()) {
                        // Column indexes follow the SELECT order: 1 id, 2 timestamp, 3 entry.
                        val id = resultSet.getLong(1)
                        val timestamp = resultSet.getLong(2)
                        val entry = resultSet.getBytes(3)
                        add(Triple(id, timestamp, entry))
                    }
                }
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to query log entries in the database" }
            null
        } ?: return listOf()
    }

    /**
     * Deletes a log entry from the database.
     *
     * @param id The id of the entry to delete.
     *
     * @return Whether any row was deleted.
     */
    fun delete(id: Long): Boolean {
        // Returns false for an unknown id, a null connection or an error.
        return try {
            connection?.createStatement()?.use { statement ->
                statement.executeUpdate("DELETE FROM log WHERE id = $id;") > 0
            } ?: false
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to delete old log entry" }

            false
        }
    }

}
