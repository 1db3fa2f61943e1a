package org.nortador.desktopapp.ptt

import mu.KotlinLogging

/**
 * Times one push-to-talk from press to release: the first mark starts a measure, labels note what
 * happened in it, and the next mark logs the time of each label and of the whole.
 */
object PrimaryPerformanceTracker {
    private val logger = KotlinLogging.logger {}
    private var startedAt: Long? = null
    private val labels = mutableListOf<Pair<String, Long>>()

    @Synchronized
    fun markEndToEndBenchmark() {
        val now = System.nanoTime()
        val start = startedAt
        if (start == null) {
            startedAt = now
            return
        }
        logger.info {
            "End to end: ${(now - start) / 1_000_000} ms" +
                labels.joinToString("") { (label, at) -> ", $label at ${(at - start) / 1_000_000} ms" }
        }
        startedAt = null
        labels.clear()
    }

    @Synchronized
    fun addLabel(label: String) {
        if (startedAt != null) labels += label to System.nanoTime()
    }
}
