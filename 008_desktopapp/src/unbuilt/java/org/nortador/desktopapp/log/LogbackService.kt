/*
 * Picks the CloudWatch appender for each logger and starts replaying buffered events once AWS
 * credentials arrive. Settings come from the logback.properties resource, and every appender is
 * looked up in Logback again on each access. onAWSCredentials resets the clients of all three
 * CloudWatch appenders. It then launches one background poll through the emergency appender
 * attached to the default appender, but only when no earlier poll is still running and that
 * appender reports stored events.
 */
package org.nortador.desktopapp.log

import ch.qos.logback.classic.Logger
import com.j256.cloudwatchlogbackappender.CloudWatchAppender
import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.addResourceSource
import com.sksamuel.hoplite.loadConfigOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.slf4j.Logger.ROOT_LOGGER_NAME
import org.slf4j.LoggerFactory

internal class LogbackService {

    /**
     * Construction throws if the resource is missing or does not match LogbackProperties.
     */
    private val properties = ConfigLoaderBuilder.default()
        .addResourceSource("/logback.properties")
        .build()
        .loadConfigOrThrow<LogbackProperties>()

    private val pollLoggingEventsScope = CoroutineScope(Dispatchers.Default)

    private var pollLoggingJob: Job? = null

    private val logger = KotlinLogging.logger {  }

    /**
     * Example: an event from the metrics logger goes to the metrics appender; any name not
     * configured goes to the default appender.
     */
    fun getAppenderByLoggerName(loggerName: String): CloudWatchAppender? {
        return when (loggerName) {
            properties.ceLogger -> chromeExtensionCloudWatchAppender
            properties.metricsLogger -> metricsCloudWatchAppender
            else -> defaultCloudWatchAppender
        }
    }

    fun onAWSCredentials() {
        // The checks short-circuit: if one appender is missing or its reset returns false, later
        // appenders are not reset and no poll starts.
        if (defaultCloudWatchAppender?.resetAWSLogsClient() == true &&
            chromeExtensionCloudWatchAppender?.resetAWSLogsClient() == true &&
            metricsCloudWatchAppender?.resetAWSLogsClient() == true &&
            canRunPollingLogsJob()
        ) {
            if (emergencyAppender.areLogsToPoll()) {
                pollLoggingJob = pollLoggingEventsScope.launch {
                    // pollEventsToCloudwatch rethrows after resetting its flag, and the error is
                    // logged here rather than escaping the job.
                    runCatching {
                        logger.trace { "Polling emergency log events to Cloudwatch" }
                        emergencyAppender.pollEventsToCloudwatch()
                        logger.trace { "Emergency log events polled to Cloudwatch" }
                    }.onFailure {
                        logger.error(
                            "Unexpected error polling events to Cloudwatch: ${it.message}",
                            it
                        )
                    }
                }
            }
        }
    }

    /**
     * A null job means no poll has been launched yet, so one may start.
     */
    private fun canRunPollingLogsJob() = pollLoggingJob?.isCompleted ?: true

    fun getChromeExtensionLogger() = properties.ceLogger

    fun getMetricsLogger() = properties.metricsLogger

    fun getCrashLogger() = properties.crashLogger

    private val defaultCloudWatchAppender: CloudWatchAppender?
        get() = rootLogger.getAppender(properties.cloudwatchAppenderName) as CloudWatchAppender?

    private val chromeExtensionCloudWatchAppender: CloudWatchAppender?
        get() {
            val ceLogger = LoggerFactory.getLogger(properties.ceLogger) as Logger
            return ceLogger.getAppender(properties.ceCloudwatchAppenderName) as CloudWatchAppender?
        }

    private val metricsCloudWatchAppender: CloudWatchAppender?
        get() {
            val metricsLogger = LoggerFactory.getLogger(properties.metricsLogger) as Logger
            return metricsLogger.getAppender(properties.metricsCloudwatchAppenderName) as CloudWatchAppender?
        }

    /**
     * Reached from onAWSCredentials only after the default appender was found non-null.
     */
    private val emergencyAppender: DesktopAppEmergencyAppender
        get() = defaultCloudWatchAppender!!.getAppender(properties.emergencyAppenderName)
                as DesktopAppEmergencyAppender

    private val rootLogger: Logger
        get() = LoggerFactory.getLogger(ROOT_LOGGER_NAME) as Logger
}
