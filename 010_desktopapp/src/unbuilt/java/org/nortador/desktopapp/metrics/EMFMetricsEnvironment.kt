/*
 * Supplies an EMF Environment for the desktop app that writes each serialized metrics context to
 * an info logger instead of sending it elsewhere.
 */
package org.nortador.desktopapp.metrics

import com.fasterxml.jackson.core.JsonProcessingException
import mu.KotlinLogging
import software.amazon.cloudwatchlogs.emf.environment.Environment
import software.amazon.cloudwatchlogs.emf.model.MetricsContext
import software.amazon.cloudwatchlogs.emf.sinks.ISink
import java.util.concurrent.CompletableFuture

class EMFMetricsEnvironment : Environment {
    /**
     * Returning false keeps automatic probing from choosing this environment.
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
        // name resolves to getName(), giving "desktop-app-metrics".
        return "${name}-metrics"
    }

    override fun configureContext(context: MetricsContext?) {
    }

    private val logger = KotlinLogging.logger("AnalyticsLogger")

    override fun getSink(): ISink {
        return object : ISink {
            override fun accept(context: MetricsContext?) {
                try {
                    // serialize can return several strings per context, each logged separately; a
                    // null context throws NullPointerException, which the catch does not handle.
                    context!!.serialize().forEach { m ->
                        logger.info { m }
                    }

                } catch (e: JsonProcessingException) {
                    println("Failed to serialize a MetricsContext: $e")
                }
            }

            override fun shutdown(): CompletableFuture<Void> {
                // Nothing is buffered, so shutdown completes immediately.
                return CompletableFuture.completedFuture(null)
            }
        }
    }
}
