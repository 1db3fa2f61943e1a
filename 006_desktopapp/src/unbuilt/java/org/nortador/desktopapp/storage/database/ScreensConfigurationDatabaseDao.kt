/*
 * Keeps a table of screen layouts, each row holding the layout's serialized geometry, its last-use
 * time in epoch seconds and an active screen number. The constructor creates the table and a
 * unique index on the serialized text, so each layout appears at most once and callers look it up
 * by that exact string. Insert, update, upsert and find all serialize the given collection in its
 * iteration order, so the same screens listed in another order form a different key. Every method
 * catches SQLException, logs it and returns a fallback value: false, notFound or -1. A null
 * connection makes every call return that same fallback without touching the database.
 */
package org.nortador.desktopapp.storage.database

import java.sql.Connection
import java.sql.SQLException
import java.time.Duration
import java.time.Instant
import mu.KotlinLogging

class ScreensConfigurationDatabaseDao (private val connection : Connection?) {
    private val logger = KotlinLogging.logger {}

    /**
     * Both statements run in one batch. If either fails, the error is only logged and construction
     * still succeeds, so later calls fail and log on their own.
     */
    init {
        connection?.createStatement()?.use {
           try {
               it.addBatch(CREATE_TABLE_SQL)
               it.addBatch(CREATE_INDEX_SQL)
               it.executeBatch()
           }
           catch (ex : SQLException) {
               logger.error(ex) { "Unable to create screens configuration table and/or index" }
           }
        }
    }

    /**
     * An empty collection is ignored, so no row ever has an empty screens string. Inserting a
     * layout that is already stored breaks the unique index and is only logged.
     */
    fun insert(screens: Collection<ScreenInformation>, activeScreen: Long) {
        if (screens.isEmpty())
            return
        try {
            val lastUseTs = Instant.now().epochSecond
            connection?.prepareStatement("INSERT INTO screens_config (last_use_ts, screens, active_screen) VALUES(?, ?, ?);")?.use {
                it.setLong(1, lastUseTs)
                it.setString(2, screens.serialize())
                it.setLong(3, activeScreen)
                it.executeUpdate()
            }
        }
        catch (ex: SQLException) {
            logger.error(ex) { "Unable to insert screens configuration entry in the database" }
        }
    }

    /**
     * Returns true only when a row with exactly the same serialized screens already existed. The
     * row keeps its id, and only its timestamp and active screen change.
     */
    fun update(screens: Collection<ScreenInformation>, activeScreen: Long): Boolean {
        if (screens.isEmpty())
            return false
        return try {
            val lastUseTs = Instant.now().epochSecond
            connection?.prepareStatement("UPDATE screens_config SET last_use_ts = ?, active_screen = ? WHERE screens = ?;")?.use {
                it.setLong(1, lastUseTs)
                it.setLong(2, activeScreen)
                it.setString(3, screens.serialize())
                // The number of affected rows is 0 when nothing matched. The elvis fallback below
                // covers a null connection.
                it.executeUpdate() != 0
            } ?: false
        }
        catch (ex: SQLException) {
            logger.error(ex) { "Unable to update screens configuration entry in the database" }
            false
        }
    }

    fun upsert(screens: Collection<ScreenInformation>, activeScreen: Long): Boolean {
        if (screens.isEmpty())
            return false
        return try {
            val lastUseTs = Instant.now().epochSecond
            // The ON CONFLICT target depends on the unique index created in init. A repeat of a
            // known layout refreshes that row's timestamp and active screen instead of adding a
            // row.
            connection?.prepareStatement("""INSERT INTO screens_config (last_use_ts, screens, active_screen) VALUES(?, ?, ?)
                    ON CONFLICT(screens) DO UPDATE SET last_use_ts = excluded.last_use_ts, active_screen = excluded.active_screen;""")?.use {
                it.setLong(1, lastUseTs)
                it.setString(2, screens.serialize())
                it.setLong(3, activeScreen)
                it.executeUpdate() != 0
            } ?: false
        }
        catch (ex: SQLException) {
            logger.error(ex) { "Unable to upsert screens configuration entry in the database" }
            false
        }
    }

    fun find(screens: Collection<ScreenInformation>): FindScreenResult {
        if (screens.isEmpty())
            return FindScreenResult.notFound
        return try {
            // The unique index allows at most one match, and ordering by last use means the first
            // row read is the most recent one.
            connection?.prepareStatement("SELECT id, active_screen FROM screens_config WHERE screens = ? ORDER BY last_use_ts DESC;")?.use {
                it.setString(1, screens.serialize())
                val resultSet = it.executeQuery()
                if (resultSet.next()) {
                    val id = resultSet.getLong(1)
                    val activeScreen = resultSet.getLong(2)
                    FindScreenResult(id, activeScreen)
                } else
                    FindScreenResult.notFound
            } ?: FindScreenResult.notFound
        }
        catch (ex: SQLException) {
            logger.error(ex) { "Unable to find screens configuration entry in the database" }
            FindScreenResult.notFound
        }
    }

    /**
     * The id is a Long placed straight into the SQL text. The result is true when at least one row
     * was removed.
     */
    fun delete(id: Long): Boolean =
        try {
            connection?.createStatement()?.use{
                it.executeUpdate("DELETE FROM screens_config WHERE id = $id;") > 0
            } ?: false
        }
        catch (ex: SQLException) {
            logger.error(ex) { "Unable to delete screens configuration entry" }
            false
        }

    /**
     * Removes rows not used for MAX_AGE_DAYS, plus any row outside the MAX_ROWS most recently
     * used. For example, with 1200 recent rows, the 200 oldest are deleted. Returns the deleted
     * count, or -1 on a null connection or an error.
     */
    fun purge(): Long =
        try {
            // The cutoff is now minus 730 days, in epoch seconds, matching the stored last_use_ts
            // values.
            val lastUseTs = Instant.now().minus(Duration.ofDays(MAX_AGE_DAYS)).epochSecond
            connection?.prepareStatement("""DELETE FROM screens_config
                        WHERE last_use_ts < ?
                            OR id NOT IN (
                                SELECT id
                                FROM screens_config
                                ORDER BY last_use_ts DESC
                                LIMIT ?
                            );""")?.use {
                it.setLong(1, lastUseTs)
                it.setLong(2, MAX_ROWS)
                it.executeUpdate().toLong()
            } ?: -1
        }
        catch (ex: SQLException) {
            logger.error(ex) { "Unable to delete screens configuration entry" }
            -1L
        }

    /**
     * Returns -1 for a null connection, an empty result or an error, so -1 never means zero rows.
     */
    fun getRowCount(): Long =
        try {
            connection?.createStatement()?.use {
                val resultSet = it.executeQuery("SELECT COUNT(*) FROM screens_config;")
                if (resultSet.next()) resultSet.getLong(1)
                else -1
            } ?: -1
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to count screens configuration entries in the database" }
            -1L
        }

    // Each screen is stored as "x;y;w;h", screens are separated by '|'
    private fun Collection<ScreenInformation>.serialize(): String =
        joinToString("|") { "${it.x};${it.y};${it.w};${it.h}" }

    private fun String.deserialize(): Collection<ScreenInformation> =
        split('|').map { s ->
            s.split(';').map { it.toDouble() }.let {
                ScreenInformation(it[0], it[1], it[2], it[3])
            }
        }

    companion object {
        /**
         * The id INTEGER PRIMARY KEY column gets its value automatically, because insert never
         * supplies it.
         */
        const val CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS screens_config (
                id INTEGER PRIMARY KEY,
                last_use_ts INTEGER NOT NULL,
                screens TEXT NOT NULL,
                active_screen INTEGER NOT NULL
            );
        """

        const val CREATE_INDEX_SQL = """
            CREATE UNIQUE INDEX IF NOT EXISTS screens_config_screens ON screens_config (screens);
        """

        /**
         * Row cap that purge keeps, ranked by last_use_ts.
         */
        const val MAX_ROWS = 1000L
        const val MAX_AGE_DAYS = 730L
    }
}
