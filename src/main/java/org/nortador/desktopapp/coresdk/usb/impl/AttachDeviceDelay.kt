/*
 * Suspends the calling coroutine for five seconds without blocking its thread.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun attachDeviceDelay() =
    delay(5.seconds)
