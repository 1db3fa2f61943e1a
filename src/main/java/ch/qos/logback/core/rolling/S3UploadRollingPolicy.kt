/*
 * After each time-based rollover, uploads the compressed archive in the background; it deletes the
 * archive if the upload succeeds, or saves its path to a DAO for a later retry. rollover works out
 * the archive name, lets the parent roll and compress, then starts a coroutine. That coroutine
 * waits on compressionFuture and passes the archive to onFileCompressed. pollFilesToS3 later
 * retries the saved paths in single-item batches. All collaborators come from the Koin root scope.
 */
package ch.qos.logback.core.rolling

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import org.koin.java.KoinJavaComponent
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.log.LogFileUploader
import org.nortador.desktopapp.storage.LoggingEventDao

/**
 * This sub-class of TimeBasedRollingPolicy automatically uploads newly processed files to S3
 */
class S3UploadRollingPolicy<E> : TimeBasedRollingPolicy<E>() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later rollovers
     * can still launch uploads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** file_type related to log file */
    lateinit var fileType: String

    override fun rollover() {
        // The archive path is the elapsed-period name plus ".zip", e.g. logs/app-1 becomes
        // logs/app-1.zip.
        val compressedFileName = this.timeBasedFileNamingAndTriggeringPolicy.elapsedPeriodsFileName + ".zip"

        super.rollover()

        // Launching returns at once, so the logging thread does not wait for compression or
        // upload.
        scope.launch {
            waitForCompressedFile(File(compressedFileName))
        }
    }

    private suspend fun waitForCompressedFile(fileToProcess: File) {
        runCatching {
            // The blocking future wait runs on the IO dispatcher; a null future skips the wait.
            withContext(Dispatchers.IO) { compressionFuture?.get() }

            // A missing archive throws IllegalArgumentException, which is then reported below.
            require(fileToProcess.exists())
            // An upload that fails (or a roll before the desktop module is loaded) is reported too.
            onFileCompressed(fileType, fileToProcess)
        }.exceptionOrNull()?.let {
            getFromDI<CrashReporter>().captureException(it)
        }
    }

    companion object {
        private suspend fun onFileCompressed(fileType: String, fileToProcess: File) {
            val s3Key = processLogFile(fileType, fileToProcess)

            // A null key means the upload failed; the saved path is retried by pollFilesToS3.
            if (s3Key != null) {
                fileToProcess.delete()
            } else {
                val dao = getFromDI<LoggingEventDao>()

                dao.add(fileType, fileToProcess.absolutePath)
            }
        }

        private inline fun <reified T : Any> getFromDI(): T =
            KoinJavaComponent.getKoin().run { scopeRegistry.rootScope.get<T>() }

        private suspend fun processLogFile(fileType: String, fileToProcess: File): String? {
            val deviceId = getFromDI<GetDeviceId>().invoke()

            return getFromDI<LogFileUploader>()
                .uploadLogFile(
                    fileToProcess, "${deviceId}_${fileToProcess.name}", fileType
                )
        }

        @OptIn(ExperimentalTime::class)
        suspend fun pollFilesToS3() {
            val loggingEventDao = getFromDI<LoggingEventDao>()

            val markNow = TimeSource.Monotonic.markNow()
            var continuePolling = true

            while (continuePolling) {
                val fileEvents = loggingEventDao.getBatch(1)

                fileEvents.forEach {
                    val fileToProcess = File(it.second)

                    // Paths whose files are gone get no upload attempt.
                    if (fileToProcess.exists()) {
                        onFileCompressed(it.first, fileToProcess)
                    }
                }

                // Stop once no events remain or after 10 minutes of polling in total
                if (fileEvents.isEmpty() || markNow.elapsedNow().inWholeMinutes >= 10) {
                    continuePolling = false
                }
            }

            // cleanup runs only after the loop ends.
            loggingEventDao.cleanup()
        }
    }
}
