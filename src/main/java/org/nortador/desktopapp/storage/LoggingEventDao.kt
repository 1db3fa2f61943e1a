package org.nortador.desktopapp.storage

/**
 * Each log event is held as two strings: a file type and an absolute path.
 */
interface LoggingEventDao {
    /**
     * Add a log event.
     * @param fileType Type of the log file.
     * @param fileAbsolutePath Absolute path of the log file.
     */
    fun add(fileType: String, fileAbsolutePath: String)

    /**
     * Get a batch of events.
     * @param size Number of events to be fetched.
     */
    fun getBatch(size: Int): List<Pair<String, String>>

    /**
     * Clean up stored events.
     */
    fun cleanup()
}
