package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureEvent

/**
 * Shows what a screen capture was found to show. Text can be copied; both kinds can be searched
 * when the service gave a search address. The sticky notification handles the other events.
 */
internal class ScreenCaptureResultCollector(private val viewModel: AvatarViewModelImpl) : FlowCollector<ScreenCaptureEvent> {
    override suspend fun emit(value: ScreenCaptureEvent) {
        val (requestId, description, url) = when (value) {
            is ScreenCaptureEvent.SuccessText -> Triple(value.requestId, value.description, value.url)
            is ScreenCaptureEvent.SuccessImage -> Triple(value.requestId, value.description, value.url)
            else -> return
        }
        val options = listOfNotNull(
            option(Strings.SCREEN_CAPTURE_COPY) { viewModel.copyScreenCaptureText(description) }.takeIf { value is ScreenCaptureEvent.SuccessText },
            url?.let { option(Strings.SCREEN_CAPTURE_SEARCH) { viewModel.openScreenCaptureSearch(it) } },
        )
        viewModel.onAvatarEvent(BaseAvatarEvent.CloudNotificationReceived(description, requestId, icon = IconType.SUCCESS, options = options))
    }

    // Each option does its work, then hides the avatar.
    private fun option(title: String, action: () -> Unit) = NortadorOption(title) {
        action()
        viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
    }
}
