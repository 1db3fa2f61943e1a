/*
 * Adapts the CloudWatch embedded-metric-format library to plain logging: the sink serializes each
 * MetricsContext it receives and writes every resulting JSON event at info level, so metrics leave
 * the process only as log lines.
 */
package org.nortador.desktopapp.metrics

import com.fasterxml.jackson.core.JsonProcessingException
import java.util.concurrent.CompletableFuture
import mu.KotlinLogging
import software.amazon.cloudwatchlogs.emf.environment.Environment
import software.amazon.cloudwatchlogs.emf.model.MetricsContext
import software.amazon.cloudwatchlogs.emf.sinks.ISink

/**
 * Cloudwatch EMF Environment, responsible for providing name, type and a sink
 * that logs the metrics through the AnalyticsLogger
 */
class EMFMetricsEnvironment : Environment {
    private val logger = KotlinLogging.logger("AnalyticsLogger")

    /**
     * Always false, so environment detection never picks this class; it has to be chosen
     * explicitly.
     */
    override fun probe(): Boolean {
        return false
    }

    override fun getName(): String {
        return "desktop-app"
    }

    override fun getType(): String {
        return "Unknown"
    }

    override fun getLogGroupName(): String {
        // Built from getName(), giving "desktop-app-metrics".
        return "$name-metrics"
    }

    override fun configureContext(context: MetricsContext?) {}

    /**
     * Sink that serialises the metrics before logging them
     */
    override fun getSink(): ISink {
        return object : ISink {
            override fun accept(context: MetricsContext?) {
                try {
                    // A null context throws NullPointerException, which the catch below does not
                    // handle; one context may serialize to several events, each logged separately.
                    for (event in context!!.serialize()) {
                        logger.info { event }
                    }
                } catch (exception: JsonProcessingException) {
                    // The failed context is dropped, and the message goes to standard output
                    // rather than the logger.
                    println("Failed to serialize a MetricsContext: $exception")
                }
            }

            override fun shutdown(): CompletableFuture<Void> {
                // Events are logged synchronously, so there is nothing left to drain.
                return CompletableFuture.completedFuture(null)
            }
        }
    }
}
