/*
 * Declares a capture pipeline whose callers report a file, start error, capture error or cancel,
 * with results emitted as ScreenCaptureEvent values.
 */
package org.nortador.sharedui.viewmodels.usecases

import java.io.File

import kotlinx.coroutines.flow.Flow

interface ScreenCaptureUseCase {

    val screenCaptureEvent: Flow<ScreenCaptureEvent>
    suspend fun processScreenCapture(file: File)
    suspend fun processScreenCaptureStartError(throwable: Throwable)
    suspend fun processScreenCaptureError(throwable: Throwable)
    suspend fun processScreenCaptureCancel()

}
