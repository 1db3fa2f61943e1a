package org.nortador.common

import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.slf4j.Logger

/**
 * Utility function to make it easy to retry a suspending block of code.
 *
 * The function gets executed initially and then upon every failure, the function will
 * asynchronously wait for a "delay" time and then reattempt the block function.
 *
 * The retry has paramerized delays which, by default, are fairly conservative:
 * - Initial delay: 2 seconds
 * - Max delay: 15 minutes
 * - Max retries: 3
 * -Delay Factor: 2.0
 *
 * Sample that retries retrieving a URL with the default parameters
 * ```
 *     suspend fun retrieveUrl(url:String):String {
 *          return runWithRetry(
 *              params = RetryParams.DEFAULT,
 *              onError = { t, attempt, params ->
 *                  log.attemptError("Failed to retrieve $url", t, attempt, params)
 *              }
 *          ) { attempt ->
 *              httpClient.get(url).body()
 *          }
 *     }
 * ```
 *
 * @param T the result type
 * @param params Parameters describing the retry delay algorithm
 * @param onError Error consumption (suspending) function
 * @param block The function to call with attempt number
 * @return result of block
 */
suspend inline fun <T> runWithRetry(
    params: RetryParams = RetryParams.DEFAULT,
    onError:(Throwable, Long, RetryParams)->Unit = { _, _, _ -> },
    block:(attempt: Long)->T): T {

    var attempt = 0L
    while(true) {
        try {
            return block(attempt)
        } catch ( t: CancellationException) {
            // Cancellation is rethrown at once so a cancelled coroutine is not retried.
            throw t
        } catch ( t: Throwable) {
            // With maxRetries 3, attempts 0 to 3 run, so the block runs four times; the last
            // failure is rethrown without calling onError.
            if(params.maxRetries == attempt) {
                throw t
            }
            onError(t, attempt, params)
            // wait
            val nextDelay = params.nextDelay(attempt)
            delay(nextDelay)
            attempt++
        }
    }
}

fun RetryParams.nextDelay(attempt: Long):Duration {
    check(attempt >=0) {"Must be equal to or greater than 0; actual:$attempt."}
    // With initial 2 s and factor 2.0, attempt 0 waits 2 s, attempt 1 waits 4 s and attempt 3
    // waits 16 s, until capped at max.
    return ((factor.pow(attempt.toDouble())) * initial.inWholeMilliseconds)
        .toLong()
        .coerceAtMost(this.max.inWholeMilliseconds)
        .toDuration(DurationUnit.MILLISECONDS)
}

fun Logger.attemptError(msg: String, t: Throwable, attempt: Long, params: RetryParams) {
    val nextDelay =params.nextDelay(attempt)
    if(attempt == 0L && params.maxRetries == null) {
        // logged as error only on the first attempt when retrying forever
        error("${msg}; retrying in $nextDelay", t)
    } else {
        warn("${msg}: ${t.message}; retrying in $nextDelay")
    }
}
