/*
 * Reads logger names from the logback.properties resource when the service is built. Each call to
 * onTokenRefresh may start a background IO coroutine that runs
 * S3UploadRollingPolicy.pollFilesToS3. Failures in that run are logged, not rethrown.
 */
package org.nortador.desktopapp.log

import ch.qos.logback.core.rolling.S3UploadRollingPolicy
import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.addResourceSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mu.KotlinLogging

class LogbackService {

    /**
     * loadConfigOrThrow throws if the resource or a field is missing, so construction fails.
     */
    private val properties = ConfigLoaderBuilder.default()
        .addResourceSource("/logback.properties")
        .build()
        .loadConfigOrThrow<LogbackProperties>()

    private val pollLoggingEventsScope = CoroutineScope(Dispatchers.IO)
    private var pollLoggingJob: Job? = null

    private val logger = KotlinLogging.logger {  }

    fun onTokenRefresh() {
        if (canRunPollingLogsJob()) {
            pollLoggingJob = pollLoggingEventsScope.launch {
                try {
                    S3UploadRollingPolicy.pollFilesToS3()
                } catch (ex: Throwable) {
                    logger.error(ex) { "Error running log file polling job: ${ex.message}" }
                }
            }
        }
    }

    /**
     * True if no job has started yet or the last one has finished, so refreshes during a run are
     * skipped, not queued.
     */
    private fun canRunPollingLogsJob(): Boolean =
        pollLoggingJob?.isCompleted ?: true

    val chromeExtensionLogger: String
        get() = properties.ceLogger

    val metricsLogger: String
        get() = properties.metricsLogger

    val crashLogger: String = "crash"
}
