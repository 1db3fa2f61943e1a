/*
 * Packs the app log directory, plus an optional crash-report directory and an optional driver
 * installation log path, into one zip archive, each under its own top-level folder. zipLogs opens
 * the output and calls compressDirectory once per source, in that order. compressDirectory walks a
 * tree recursively, keeps only files whose names pass a filter, and stores each one under its path
 * relative to a base directory.
 */
package org.nortador.desktopapp.log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LogsDirectoryPackager(appLogsDirectory: String, vmCrashesDirectory: String?, driverInstallationLogsDirectory: String?) {
  private val logsDirectory = File(appLogsDirectory)
  private val crashDirectory = vmCrashesDirectory?.let { File(it) }
  private val driverLogsFile = driverInstallationLogsDirectory?.let { File(it) }
  /**
   * Used with matchEntire, so the whole file name must match, ignoring case.
   */
  private val crashFilenameRegex = """(?:Nortador Origin|mm[ -]desktop).*.ips""".toRegex(RegexOption.IGNORE_CASE)

  fun zipLogs(zipFile: File) {
    ZipOutputStream(FileOutputStream(zipFile)).use { output ->
      compressDirectory("logs", logsDirectory, logsDirectory, output)
      crashDirectory?.let {
        compressDirectory("crashes", it, it, output) { filename ->
          crashFilenameRegex.matchEntire(filename) != null
        }
      }
      driverLogsFile?.let {
        // The base is the parent, so entries keep the source's own name: for /x/install.log the
        // entry is driverlogs/install.log.
        compressDirectory("driverlogs", it, it.parentFile, output)
      }
    }
  }

  private fun compressDirectory(
    prefix: String,
    currentFile: File,
    baseFile: File,
    zipOutputStream: ZipOutputStream,
    filenameMatcher: (String) -> Boolean = { true }
  ) {
    // Missing sources are skipped silently, so the archive may hold only some of the folders.
    if (!currentFile.exists()) {
      return
    }
    if (currentFile.isDirectory) {
      // listFiles can return null, for example on an I/O error; that directory is then treated as
      // empty.
      for (file in currentFile.listFiles() ?: emptyArray()) {
        // Note this is recursive.
        compressDirectory(prefix, file, baseFile, zipOutputStream, filenameMatcher)
      }
    }
    else {
      if (filenameMatcher(currentFile.name)) {
        val inStream = FileInputStream(currentFile)
        // Get the relative directory and unify the slashes.
        val relativePath = currentFile.relativeTo(baseFile).path.replace("\\", "/")
        val entryPath = "$prefix/$relativePath"
        val entry = ZipEntry(entryPath)
        zipOutputStream.putNextEntry(entry)
        inStream.use { it.copyTo(zipOutputStream) }
        zipOutputStream.closeEntry()
      }
    }
  }
}
