/*
 * Opens a SQLite database file inside the given directory when constructed, and hands the single
 * connection (or null if opening failed) to both DAOs. deleteDatabase closes that shared
 * connection before removing the file, so the DAOs still hold the closed connection afterwards.
 */
package org.nortador.desktopapp.storage.database

import java.io.File
import java.nio.file.Paths
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import mu.KLogger
import mu.KotlinLogging

class SqliteDatabase(path: String) {
  val loggingEventDao: LoggingEventDatabaseDao
  val screensConfigurationDao: ScreensConfigurationDatabaseDao
  private val databasePath: String
  private val logger: KLogger = KotlinLogging.logger { }
  private val connection: Connection?

  init {
    // The file name is appended to path, so path is treated as a directory; for example, "data"
    // resolves to data/mm-desktop.db under the working directory.
    val newPath = Paths.get(path, DATABASE_FILE_NAME)
    databasePath = newPath.toAbsolutePath().toString()
    val connectionString = "jdbc:sqlite:$databasePath"

    // An SQLException is logged and leaves connection null instead of escaping the constructor, so
    // both DAOs are then built with null.
    connection = try {
      val conn = DriverManager.getConnection(connectionString)
      conn?.let {
        // Query the metadata to make sure the connection is usable
        it.metaData
      }
      conn
    } catch (ex: SQLException) {
      logger.error(ex) { "Unable to open or create settings database" }
      null
    }

    loggingEventDao = LoggingEventDatabaseDao(connection)
    screensConfigurationDao = ScreensConfigurationDatabaseDao(connection)
  }

  companion object {
    const val DATABASE_FILE_NAME = "mm-desktop.db"
  }

  @Throws(SQLException::class)
  fun deleteDatabase() {
    if (connection != null) {
      connection!!.close()
    }
    File(databasePath).delete()
  }
}
