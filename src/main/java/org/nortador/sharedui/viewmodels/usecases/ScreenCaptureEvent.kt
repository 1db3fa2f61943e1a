/*
 * Models what a screen capture flow can report: search start, cancel, text or image success, and
 * permission or general errors, plus a generator of notification ids.
 */
package org.nortador.sharedui.viewmodels.usecases

sealed class ScreenCaptureEvent {

    data object SearchStart : ScreenCaptureEvent()
    data object SearchCancel : ScreenCaptureEvent()
    data class SuccessText(val requestId: String, val description: String, val transcription: String?, val url: String?) : ScreenCaptureEvent()
    data class SuccessImage(val requestId: String, val description: String, val url: String?) : ScreenCaptureEvent()
    data class PermissionsError(val requestId: String, val message: String) : ScreenCaptureEvent()
    data class GeneralError(val requestId: String, val message: String) : ScreenCaptureEvent()

    companion object {

        private var screenCaptureNotificationIdSequence = 0
        const val screenCaptureNotificationId = "SCREEN_CAPTURE_NOTIFICATION"
        /**
         * Uses the counter value and then increments it, so the first call gives
         * SCREEN_CAPTURE_NOTIFICATION_0 and the next gives SCREEN_CAPTURE_NOTIFICATION_1.
         */
        fun nextNotificationId() = "${screenCaptureNotificationId}_${screenCaptureNotificationIdSequence++}"

    }

}
