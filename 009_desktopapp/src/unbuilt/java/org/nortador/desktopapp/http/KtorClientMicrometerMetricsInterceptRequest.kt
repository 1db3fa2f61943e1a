/*
 * Times each outgoing request: a timer sample starts and is stored in the request attributes
 * before the pipeline proceeds. A throwing request is recorded and timed here with an error code,
 * while normal completion is timed by interceptResponse.
 */
package org.nortador.desktopapp.http

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.utils.unwrapCancellationException
import io.ktor.util.pipeline.PipelineContext
import org.nortador.desktopapp.metrics.Metric

internal suspend fun KtorClientMicrometerMetrics.interceptRequest(
    pipeline: PipelineContext<Any, HttpRequestBuilder>
) {
    val sample = Metric.instance().startTimer()
    try {
        // Stored before proceed so interceptResponse can read the same sample back by this key.
        pipeline.context.attributes.put(KtorClientMicrometerMetrics.sampleAttributeKey, sample)
        pipeline.proceed()
    } catch (cause: Throwable) {
        val url = pipeline.context.url.build()
        // Timeouts are reported as 504, any other failure as 500
        val errorCode = when (cause) {
            is HttpRequestTimeoutException -> 504
            else -> 500
        }
        recordError(
            url = url,
            method = pipeline.context.method.value,
            errorCode, cause,
            KtorClientMicrometerMetrics.Feature.resolveAttributes(pipeline, url, pipeline.context.attributes)
        )
        stopTimer(
            sample,
            url,
            pipeline.context.method.value,
            errorCode, cause,
            KtorClientMicrometerMetrics.Feature.resolveAttributes(pipeline, url, pipeline.context.attributes)
        )
        // Rethrown after recording so callers still see the failure, with any cancellation wrapper
        // removed.
        throw cause.unwrapCancellationException()
    }
}
