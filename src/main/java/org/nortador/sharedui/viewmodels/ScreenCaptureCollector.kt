/*
 * Turns each screen capture event into one call on the view model's addRemoveNotification, always
 * under the same key, so the searching notice and its later outcome share one slot. Search start
 * builds a notice with no options. Cancel and both success cases pass a builder that yields null.
 * Only the two error cases pass true as the first argument, and they build a notice whose id is
 * the event's requestId rather than the key.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureEvent

/** Shows, updates or removes the screen capture sticky notification for each screen capture event. */
class ScreenCaptureCollector(
    private val viewModel: StickyNotificationViewModel,
    private val scope: CoroutineScope) : FlowCollector<ScreenCaptureEvent> {

    override suspend fun emit(screenCaptureResult: ScreenCaptureEvent) {
        when (screenCaptureResult) {
            ScreenCaptureEvent.SearchStart -> {
                viewModel.addRemoveNotification(false, "SCREEN_CAPTURE_NOTIFICATION") {
                    StickyNotification("SCREEN_CAPTURE_NOTIFICATION", Strings.SCREEN_CAPTURE_SEARCHING, emptyList())
                }
            }
            ScreenCaptureEvent.SearchCancel,
            is ScreenCaptureEvent.SuccessText,
            is ScreenCaptureEvent.SuccessImage -> {
                viewModel.addRemoveNotification(false, "SCREEN_CAPTURE_NOTIFICATION") { null }
            }
            is ScreenCaptureEvent.PermissionsError -> {
                viewModel.addRemoveNotification(true, "SCREEN_CAPTURE_NOTIFICATION") {
                    // The option's callback runs outside this suspend function, so it launches in
                    // the collector's scope. Settings are opened before the notice with this
                    // requestId is dismissed.
                    StickyNotification(screenCaptureResult.requestId, screenCaptureResult.message, listOf(RegularOption(Strings.SCREEN_CAPTURE_ACTION) {
                        scope.launch {
                            viewModel.openScreenCaptureSettings()
                            viewModel.dismissNotification(screenCaptureResult.requestId)
                        }
                    }))
                }
            }
            is ScreenCaptureEvent.GeneralError -> {
                viewModel.addRemoveNotification(true, "SCREEN_CAPTURE_NOTIFICATION") {
                    StickyNotification(screenCaptureResult.requestId, screenCaptureResult.message, emptyList())
                }
            }
        }
    }
}
