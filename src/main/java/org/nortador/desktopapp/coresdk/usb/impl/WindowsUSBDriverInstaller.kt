/*
 * Runs a bundled WinUSB driver setup program at most once per successful run, and skips it when
 * the device is already claimable. On the IO dispatcher, install copies the setup program from the
 * bin folder next to app.dir into a new file under the data directory. It runs the copy silently
 * with a timestamped log file, then deletes the copy. Failures are logged and not rethrown, so a
 * later call can try again.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import java.io.BufferedReader
import java.io.File
import java.nio.file.Path
import java.time.Instant
import kotlin.io.copyTo
import kotlin.io.path.createTempFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller

class WindowsUSBDriverInstaller(
    private val logsDirectoryPath: String,
    private val dataDirectoryPath: String,
) : USBDriverInstaller {
    private val logger = KotlinLogging.logger {}

    /**
     * Set only after the setup program exits with code 0, so a failed run leaves it false and
     * allows a retry.
     */
    private var executed = false

    /**
     * Never reassigned, so the copy always goes under the data directory.
     */
    private var useTemp = false

    override suspend fun install(isClaimable: suspend () -> Boolean) {
        if (executed) return
        if (isClaimable()) return
        withContext(Dispatchers.IO) {
            var installerTemp: File? = null
            runCatching {
                installerTemp = copyToTempIfNecessary()
                // When app.dir is unset, no copy is made and the bare file name is run, which
                // leaves the lookup to the OS.
                val executablePath = installerTemp?.absolutePath ?: EXECUTABLE_NAME
                logger.debug { "Will run WinUSB driver installer from $executablePath${if (installerTemp != null) " (temporary copy from ${getInstallerExecutable()})" else ""}" }
                val process = ProcessBuilder(
                    executablePath,
                    SILENT_OPTION,
                    "$LOG_OPTION${getLogPath()}",
                ).redirectOutput(ProcessBuilder.Redirect.PIPE)
                    .redirectError(ProcessBuilder.Redirect.PIPE).start()
                // Blocks this IO thread until the setup program exits.
                val result = process.waitFor()
                if (result != 0) {
                    // The stderr text becomes the exception message, which onFailure below logs.
                    val errorText = process.errorStream.bufferedReader().use(BufferedReader::readText)
                    throw RuntimeException(errorText)
                }
                executed = true
            }.onFailure {
                logger.error("Error running WinUSB driver installer: ${it.message}", it)
            }
            // Runs whether the setup succeeded or not; if delete throws, removal is put off until
            // JVM exit.
            runCatching {
                installerTemp?.delete()
            }.onFailure {
                installerTemp?.deleteOnExit()
            }
        }
    }

    private fun copyToTempIfNecessary(): File? {
        val installerExecutable = getInstallerExecutable() ?: return null
        @Suppress("KotlinConstantConditions")
        val directory = if (useTemp) null else Path.of(dataDirectoryPath, "usbinstaller")
        directory?.toFile()?.mkdirs()
        // Gives a random name such as stem123.exe, so repeated copies don't collide.
        val tempFile = createTempFile(
            directory,
            installerExecutable.nameWithoutExtension,
            ".exe",
        ).toFile()
        return installerExecutable.copyTo(tempFile, overwrite = true)
    }

    private fun getLogPath(): String {
        // For example, epoch second 1000 gives winusbsetup-1000.log.
        return File(logsDirectoryPath, "winusbsetup-" + Instant.now().epochSecond + ".log").absolutePath
    }

    private fun getInstallerExecutable(): File? {
        // Returns null only when app.dir is unset; it does not check that the file exists.
        val appDir = System.getProperty("app.dir")?.let { Path.of(it) } ?: return null
        return appDir.parent.resolve("bin").resolve(EXECUTABLE_NAME).toFile()
    }

    companion object {
        const val EXECUTABLE_NAME = "NortadorMindWinUSBSetup.exe"
        const val SILENT_OPTION = "/VERYSILENT"
        const val LOG_OPTION = "/LOG="
    }
}
