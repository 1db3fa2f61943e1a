/*
 * Closes the timing begun by interceptRequest once a response arrives: 4xx and 5xx statuses are
 * also recorded as errors, then the stored sample is stopped with the status code and the pipeline
 * continues.
 */
package org.nortador.desktopapp.http

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.util.pipeline.PipelineContext
import software.amazon.awssdk.http.HttpStatusFamily

internal suspend fun KtorClientMicrometerMetrics.interceptResponse(
    pipeline: PipelineContext<HttpResponse, Unit>,
    response: HttpResponse
) {
    val url = response.call.request.url
    // For example, 404 or 503 calls recordError, while 200 or 302 skips it.
    if (
        HttpStatusFamily.of(response.call.response.status.value).isOneOf(
            HttpStatusFamily.CLIENT_ERROR,
            HttpStatusFamily.SERVER_ERROR
        )
    ) {
        recordError(
            url = url,
            method = response.request.method.value,
            errorCode = response.call.response.status.value,
            cause = null,
            tags = KtorClientMicrometerMetrics.Feature.resolveAttributes(pipeline, url, response.request.attributes)
        )
    }
    // Runs for every status; the sample lookup needs interceptRequest to have stored it first.
    stopTimer(
        sample = response.request.attributes[KtorClientMicrometerMetrics.sampleAttributeKey],
        url = url,
        method = response.request.method.value,
        errorCode = response.call.response.status.value,
        cause = null,
        tags = KtorClientMicrometerMetrics.Feature.resolveAttributes(pipeline, url, response.request.attributes)
    )
    pipeline.proceed()
}
