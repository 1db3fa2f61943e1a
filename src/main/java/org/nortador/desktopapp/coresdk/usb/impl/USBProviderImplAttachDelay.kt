/*
 * Suspends the caller's coroutine five seconds without blocking its thread.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun awaitAttachDelay() {
    delay(5.seconds)
}
