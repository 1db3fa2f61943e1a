/*
 * Keeps a last-activity timestamp in a file in the app data directory. recordActivity writes the
 * current epoch milliseconds, and wasRecentlyActive checks whether that stamp is at most ten
 * seconds old. Both methods log and swallow exceptions.
 */
package org.nortador.desktopapp.os

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import mu.KotlinLogging

object UserActivityFile {
    private const val FILE_NAME = "last_user_activity"
    private const val ACTIVITY_THRESHOLD_MS = 10_000L

    private val logger = KotlinLogging.logger { }

    fun wasRecentlyActive(): Boolean {
        return try {
            val file = getFile()
            if (!file.exists()) return false
            val lastActivityMs = file.readText().trim().toLongOrNull() ?: return false
            val elapsedMs = System.currentTimeMillis() - lastActivityMs
            // A negative gap (a stamp in the future) counts as inactive; 4000 ms gives true, 12000
            // ms false.
            elapsedMs in 0..ACTIVITY_THRESHOLD_MS
        } catch (e: Exception) {
            logger.warn(e) { "Failed to read user activity file" }
            false
        }
    }

    fun recordActivity() {
        try {
            val file = getFile()
            // The stamp goes to a temp file first and then replaces the real file, so the real
            // file is never written in place.
            val tmp = File(file.parent, file.name + ".tmp")
            tmp.writeText(System.currentTimeMillis().toString())
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            logger.warn(e) { "Failed to write user activity file" }
        }
    }

    private fun getFile(): File = File(AppDataDirectory.appDataDirectory, FILE_NAME)
}
