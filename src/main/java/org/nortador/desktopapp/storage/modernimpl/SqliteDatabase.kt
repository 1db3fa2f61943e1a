/*
 * Wraps one SQLite connection holding a single log table of timestamped binary entries. The
 * constructor opens DATABASE_FILE_NAME under the given directory and creates the table if it is
 * missing. If connecting fails, the connection stays null; insert, queryAll, vacuumDatabase and
 * delete then do nothing and return an empty list, false or nothing. Callers add rows with insert,
 * read them oldest first with queryAll, remove them by id with delete and may vacuum to reclaim
 * space; deleteDatabase closes the connection and removes the file.
 */
package org.nortador.desktopapp.storage.modernimpl

import java.io.File
import java.nio.file.Paths
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import mu.KLogger
import mu.KotlinLogging

class SqliteDatabase(path: String) {

    companion object {
        const val DATABASE_FILE_NAME = "mm-desktop.db"
        const val CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS log (
                id integer PRIMARY KEY,
                timestamp integer NOT NULL,
                entry blob NOT NULL
            );
        """
        const val VACUUM_SQLITE = "VACUUM;"
    }
    /**
     * Absolute path, e.g. path "data" resolves to data/mm-desktop.db under the working directory;
     * both the JDBC URL and deleteDatabase use it.
     */
    private val databasePath = Paths.get(path, DATABASE_FILE_NAME).toAbsolutePath().toString()
    private val logger: KLogger = KotlinLogging.logger {}

    private val connection: Connection?

    init {
        val url = "jdbc:sqlite:$databasePath"
        connection = try {
            DriverManager.getConnection(url)?.also {
                it.metaData
                it.createStatement().use { statement ->
                    try {
                        // A failure here is only logged and the connection is still kept, so later
                        // statements run against a table that may not exist and log their own
                        // errors.
                        statement.execute(CREATE_TABLE_SQL)
                    } catch (ex: SQLException) {
                        logger.error(ex) { "Error creating the log table" }
                    }
                }
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Error connecting to the database" }
            null
        }
    }

    @Throws(SQLException::class)
    fun deleteDatabase() {
        connection?.close()
        // The file is deleted only after the connection is closed, so SQLite no longer holds it
        // open.
        File(databasePath).delete()
    }

    fun insert(timestamp: Long, entry: ByteArray) {
        val sql = "INSERT INTO log (timestamp, entry) VALUES(?, ?);"
        try {
            // Values are bound as parameters, so the bytes are stored unchanged as the blob.
            connection?.prepareStatement(sql)?.use { pstmt ->
                pstmt.setLong(1, timestamp)
                pstmt.setBytes(2, entry)
                pstmt.executeUpdate()
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Error inserting a log entry" }
        }
    }

    fun queryAll(limit: Int): List<Triple<Long, Long, ByteArray>> {
        // A zero or negative limit returns an empty list without touching the database, and it
        // also keeps the LIMIT written into the SQL text positive.
        if (limit <= 0) return emptyList()
        return try {
            // Rows come oldest first by timestamp, each as Triple(id, timestamp, entry); a null
            // connection or an SQL error both fall through to the empty list after the elvis
            // operator.
            connection?.createStatement()?.use { statement ->
                val sql = "SELECT id, timestamp, entry FROM log ORDER BY timestamp ASC LIMIT $limit;"
                (statement.executeQuery(sql).let { resultSet ->
                    buildList {
                        while (resultSet.next()) {
                            add(
                                Triple(
                                    resultSet.getLong(1),
                                    resultSet.getLong(2),
                                    resultSet.getBytes(3)
                                )
                            )
                        }
                    }
                })
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Error querying log entries" }
            null
        } ?: emptyList()
    }

    fun vacuumDatabase() {
        connection?.createStatement()?.use {
            try {
                it.execute(VACUUM_SQLITE)
            } catch (ex: SQLException) {
                logger.error(ex) { "Error vacuuming the database" }
            }
        }
    }

    fun delete(id: Long): Boolean {
        return try {
            connection?.createStatement()?.use {
                // Returns true only when a row with that id existed and was removed; because id is
                // a Long, the text placed into the SQL is always a number.
                it.executeUpdate("DELETE FROM log WHERE id = $id;") > 0
            } ?: false
        } catch (ex: SQLException) {
            logger.error(ex) { "Error deleting a log entry" }
            false
        }
    }
}
