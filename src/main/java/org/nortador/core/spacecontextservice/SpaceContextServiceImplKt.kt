@file:JvmName("SpaceContextServiceImplKt")

package org.nortador.core.spacecontextservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Asynchronously waits for the first item of [flow]. Fails with a [RuntimeException] when no item
 * arrives within [SpaceContextService.RESPONSE_TIMEOUT].
 */
internal fun <T> CoroutineScope.firstAsync(flow: Flow<T>): Deferred<T> = async(start = CoroutineStart.UNDISPATCHED) {
    try {
        withTimeout(SpaceContextService.RESPONSE_TIMEOUT) {
            flow.first()
        }
    } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so awaiting callers would see
        // cancellation; wrapping makes the timeout an ordinary failure.
        throw RuntimeException(e)
    }
}
