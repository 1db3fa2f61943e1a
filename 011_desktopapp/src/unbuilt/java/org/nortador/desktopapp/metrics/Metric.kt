/*
 * Process-wide facade over a Micrometer registry backed by the EMF registry: each counter, gauge
 * and timer call is recorded once per dimension set, with the caller's labels added to every set.
 * Construction denies HTTP client request meters before adding the registry to Micrometer's global
 * composite. Timers need startTimer first, then stopTimer with the returned sample; flush pushes
 * pending steps only when the registry is the EMF type.
 */
package org.nortador.desktopapp.metrics

import io.micrometer.core.instrument.Clock
import io.micrometer.core.instrument.Gauge
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Metrics
import io.micrometer.core.instrument.Tag
import io.micrometer.core.instrument.Timer
import io.micrometer.core.instrument.config.MeterFilter
import java.util.concurrent.atomic.AtomicReference

/**
 * The constructor is private, so the default registry is reached only through instance().
 */
class Metric  private constructor(private val registry: MeterRegistry = EMFMetricsRegistry(EMFLoggingRegistryConfig.DEFAULT, Clock.SYSTEM)) {
    /**
     * Both dimensions carry the literal text "$placeHolder"; the escaped dollar keeps it from
     * being a string template.
     */
    private val appVersionDimension = Tag.of("appVersion", "\$placeHolder")
    private val platformDimension = Tag.of("platform", "\$placeHolder")
    /**
     * Four sets, so each record call produces four meters: counterIncrement with one label yields
     * counters tagged {label}, {label, appVersion}, {label, platform} and {label, appVersion,
     * platform}.
     */
    private val dimensionSets: List<List<Tag>> = listOf(
        // generate metrics for zero service dimensions
        emptyList(),
        // generate metrics for each service dimension
        listOf(appVersionDimension),
        listOf(platformDimension),
        // generate metrics for all dimensions together
        listOf(appVersionDimension, platformDimension)
    )

    init {
        // The filter is installed before the registry joins the global composite; any meter whose
        // name starts with http.client.requests is denied.
        registry.config()
            .meterFilter(
                MeterFilter.denyNameStartsWith(
                    MetricName.HTTP_CLIENT_REQUESTS.prop
                )
            )
        Metrics.addRegistry(registry)
    }

    companion object {
        @Volatile private var instance: Metric? = null

        fun instance(): Metric {
            // Double-checked locking: the @Volatile field lets the first check skip the lock once
            // set, and the second check inside the lock stops two threads from each building a
            // Metric and adding a second registry.
            return instance ?: synchronized(this) {
                instance ?: Metric().also { instance = it }
            }
        }
    }

    fun flush() {
        // as? yields null for any other registry type, making flush do nothing.
        val registry = registry as? EMFMetricsRegistry
        registry?.flush()
    }

    fun counterIncrement(metric: MetricName, labels: List<Pair<String, String>>? = emptyList()) {
        val additionalDimensions = convertLabelsToTags(labels)
        for (dimensionSet in dimensionSets) {
            // Micrometer returns the existing counter for the same name and tags, so repeated
            // calls increment the same four counters.
            registry.counter(metric.prop, additionalDimensions + dimensionSet).increment()
        }
    }

    fun gaugeValue(
        metric: MetricName,
        value: AtomicReference<Double>,
        labels: List<Pair<String, String>>? = emptyList()
    ) {
        val additionalDimensions = convertLabelsToTags(labels)
        for (dimensionSet in dimensionSets) {
            // Registering the same name and tags again keeps the first gauge, so a later call with
            // a different AtomicReference does not rebind it; strongReference keeps the reference
            // from being garbage-collected.
            Gauge.builder(metric.prop, value) { obj: AtomicReference<Double> -> obj.get() }
                .strongReference(true)
                .tags(additionalDimensions + dimensionSet)
                .register(registry)
        }
    }

    /**
     * Counts at three granularities: unlabelled, by agent name, and by name plus version; with
     * four dimension sets each, that is twelve counter increments.
     */
    fun recordAgentCounter(metric: MetricName, agentName: String, agentVersion: String) {
        val agentNameLabel = Pair("agentName", agentName)
        val agentVersionLabel = Pair("agentVersion", agentVersion)
        counterIncrement(metric)
        counterIncrement(metric, listOf(agentNameLabel))
        counterIncrement(metric, listOf(agentNameLabel, agentVersionLabel))
    }

    fun startTimer(): Timer.Sample {
        return Timer.start(registry)
    }

    fun stopTimer(
        metric: MetricName,
        timer: Timer.Sample,
        labels: List<Pair<String, String>>? = emptyList()
    ) {
        val additionalDimensions = convertLabelsToTags(labels)
        for (dimensionSet in dimensionSets) {
            // The same sample is stopped once per dimension set, each stop recording the time from
            // the sample's start to that stop.
            timer
                .stop(
                    getTimerBuilder(metric)
                        .tags(additionalDimensions + dimensionSet)
                        .register(registry)
                )
        }
    }

    private fun convertLabelsToTags(labels: List<Pair<String, String>>? = emptyList()): List<Tag> {
        // A null labels list is treated as empty.
        return labels?.map { Tag.of(it.first, it.second) } ?: emptyList()
    }

    private fun getTimerBuilder(metric: MetricName): Timer.Builder {
        // Publishes the 50th, 90th and 99th percentiles plus a percentile histogram.
        return Timer.builder(metric.prop)
            .publishPercentiles(0.5, 0.9, 0.99)
            .publishPercentileHistogram()
    }
}
