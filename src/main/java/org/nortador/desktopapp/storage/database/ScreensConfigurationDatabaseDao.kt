/*
 * Remembers, for each distinct set of screen rectangles, which screen was active and when that set
 * was last used, in a screens_config table with a unique index on the serialized set. The
 * constructor creates the table and index in one batch. insert, update, upsert and find all pass
 * the screens through the same serialize step, so a lookup matches only when the collection yields
 * the same screens with the same values in the same order. Empty collections are turned away up
 * front, a null connection makes every call return false, NotFound or -1 without effect, and SQL
 * errors are logged and swallowed. purge keeps the table bounded by age and by row count.
 */
package org.nortador.desktopapp.storage.database

import java.sql.Connection
import java.sql.SQLException
import java.time.Duration
import java.time.Instant
import mu.KLogger
import mu.KotlinLogging

class ScreensConfigurationDatabaseDao(private val connection: Connection?) {

    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Table and index are sent as one batch; if either fails, the error is logged and the object
     * is still built.
     */
    init {
        connection?.createStatement()?.use { st ->
            try {
                st.addBatch(CREATE_TABLE_SQL)
                st.addBatch(CREATE_INDEX_SQL)
                st.executeBatch()
            } catch (ex: SQLException) {
                logger.error(ex) { "Unable to create screens configuration table and/or index" }
            }
        }
    }

    /**
     * Because screens has a unique index, inserting a set that is already stored raises an
     * SQLException, which is logged here and ignored; upsert handles repeated sets.
     */
    fun insert(screens: Collection<ScreenInformation>, activeScreen: Long) {
        if (screens.isEmpty()) {
            return
        }
        try {
            val lastUseTs = Instant.now().epochSecond
            connection?.prepareStatement("INSERT INTO screens_config (last_use_ts, screens, active_screen) VALUES(?, ?, ?);")?.use { ps ->
                ps.setLong(1, lastUseTs)
                ps.setString(2, serialize(screens))
                ps.setLong(3, activeScreen)
                ps.executeUpdate()
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to insert screens configuration entry in the database" }
        }
    }

    /**
     * Finds the row by its exact serialized text and refreshes its timestamp and active screen;
     * returns true only when a row was changed, and false when no stored set matches.
     */
    fun update(screens: Collection<ScreenInformation>, activeScreen: Long): Boolean {
        if (screens.isEmpty()) {
            return false
        }
        try {
            val lastUseTs = Instant.now().epochSecond
            connection?.prepareStatement("UPDATE screens_config SET last_use_ts = ?, active_screen = ? WHERE screens = ?;")?.use { ps ->
                ps.setLong(1, lastUseTs)
                ps.setLong(2, activeScreen)
                ps.setString(3, serialize(screens))
                return ps.executeUpdate() != 0
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to update screens configuration entry in the database" }
        }
        return false
    }

    fun upsert(screens: Collection<ScreenInformation>, activeScreen: Long): Boolean {
        if (screens.isEmpty()) {
            return false
        }
        try {
            val lastUseTs = Instant.now().epochSecond
            // ON CONFLICT(screens) depends on the unique index from the constructor; excluded
            // refers to the values just offered, so an existing set keeps its id and gets only the
            // new timestamp and active screen.
            connection?.prepareStatement("INSERT INTO screens_config (last_use_ts, screens, active_screen) VALUES(?, ?, ?)\n                    ON CONFLICT(screens) DO UPDATE SET last_use_ts = excluded.last_use_ts, active_screen = excluded.active_screen;")?.use { ps ->
                ps.setLong(1, lastUseTs)
                ps.setString(2, serialize(screens))
                ps.setLong(3, activeScreen)
                return ps.executeUpdate() != 0
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to upsert screens configuration entry in the database" }
        }
        return false
    }

    fun find(screens: Collection<ScreenInformation>): FindScreenResult {
        if (screens.isEmpty()) {
            return FindScreenResult.NotFound
        }
        try {
            // Only the first row is read, which is the most recently used one under this ordering.
            connection?.prepareStatement("SELECT id, active_screen FROM screens_config WHERE screens = ? ORDER BY last_use_ts DESC;")?.use { ps ->
                ps.setString(1, serialize(screens))
                val rs = ps.executeQuery()
                if (rs.next()) {
                    val id = rs.getLong(1)
                    val activeScreen = rs.getLong(2)
                    return FindScreenResult(id, activeScreen)
                }
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to find screens configuration entry in the database" }
        }
        return FindScreenResult.NotFound
    }

    fun delete(id: Long): Boolean {
        try {
            // Returns true only when a row with that id was removed.
            connection?.createStatement()?.use { st ->
                return st.executeUpdate("DELETE FROM screens_config WHERE id = $id;") > 0
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to delete screens configuration entry" }
        }
        return false
    }

    fun purge(): Long {
        try {
            // limitTs is the current time minus 730 days, in epoch seconds. A row is deleted if it
            // is older than that or is not among the 1000 most recently used; for example, with
            // 1200 recent rows, the 200 least recently used go. The result is the deleted count,
            // or -1 with no connection or on error.
            val limitTs = Instant.now().minus(Duration.ofDays(MAX_AGE_DAYS)).epochSecond
            connection?.prepareStatement("DELETE FROM screens_config\n                        WHERE last_use_ts < ?\n                            OR id NOT IN (\n                                SELECT id\n                                FROM screens_config\n                                ORDER BY last_use_ts DESC\n                                LIMIT ?\n                            );")?.use { ps ->
                ps.setLong(1, limitTs)
                ps.setLong(2, MAX_ROWS)
                return ps.executeUpdate().toLong()
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to delete screens configuration entry" }
        }
        return -1
    }

    fun getRowCount(): Long {
        try {
            // The -1 fallback separates failure or no connection from a real empty table, which
            // counts 0.
            connection?.createStatement()?.use { st ->
                val rs = st.executeQuery("SELECT COUNT(*) FROM screens_config;")
                if (rs.next()) {
                    return rs.getLong(1)
                }
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to count screens configuration entries in the database" }
        }
        return -1
    }

    // Each screen is written as "x;y;w;h", screens are separated by '|'
    private fun serialize(screens: Collection<ScreenInformation>): String {
        // prepend is false only before the first screen, so '|' goes between entries and never
        // leads. The exact text, including how string templates format each number, is what the
        // unique index and every WHERE screens = ? comparison match on.
        val sb = StringBuilder()
        var prepend = false
        for (screen in screens) {
            if (prepend) {
                sb.append('|')
            } else {
                prepend = true
            }
            sb.append("${screen.x};")
                .append("${screen.y};")
                .append("${screen.w};")
                .append("${screen.h}")
        }
        return sb.toString()
    }

    private fun deserialize(serialized: String): Collection<ScreenInformation> {
        val screens = serialized.split('|')
        return screens.map {
            val coordinates = it.split(';').map { part -> part.toDouble() }
            ScreenInformation(coordinates[0], coordinates[1], coordinates[2], coordinates[3])
        }
    }

    companion object {

        /**
         * last_use_ts holds epoch seconds from Instant.now, which find and purge order and filter
         * by.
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
         * Bounds applied by purge: at most 1000 rows are kept, and rows not used for 730 days are
         * dropped.
         */
        const val MAX_ROWS = 1_000L
        const val MAX_AGE_DAYS = 730L

    }

}
