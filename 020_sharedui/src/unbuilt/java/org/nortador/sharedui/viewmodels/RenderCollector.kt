/*
 * Turns each Render from a flow into one avatar event on the view model. Alerts, recommendations
 * and confirmations also play the error chime. Each branch sends a BaseAvatarEvent with the
 * capitalized title and the render's requestId. Recommendations and confirmations attach button
 * actions that close over viewModel and launchScope; these run after emit has returned, when the
 * user taps.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import org.nortador.core.render.Render
import org.nortador.core.render.RenderAlert
import org.nortador.core.render.RenderConfirmation
import org.nortador.core.render.RenderEvent
import org.nortador.core.render.RenderRecommendations
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.utils.capitalize

/**
 * Maps each render type to an avatar event. Button handlers run later, outside this collector, so
 * their work is launched in launchScope.
 */
private class RenderCollector(
    private val viewModel: AvatarViewModelImpl,
    private val launchScope: CoroutineScope
) : FlowCollector<Render> {
    /**
     * Called once for each collected Render. A Render that matches none of the four branches sends
     * no event and plays no chime.
     */
    override suspend fun emit(render: Render) {
        when (render) {
            is RenderAlert -> {
                // Alerts reuse the render's requestId as the token instead of generating one.
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudErrorResponseReceived(
                        message = render.title.capitalize(),
                        requestId = render.requestId
                    )
                )
                viewModel.playChimeUseCase.playErrorChime()
            }
            is RenderEvent -> {
                // Plain events are the only render type that plays no chime.
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudResponseReceived(
                        message = render.title.capitalize(),
                        requestId = render.requestId
                    )
                )
            }
            is RenderRecommendations -> {
                // Builds one item per recommendation, in list order. An empty list gives no items,
                // but the response event is still sent.
                val disambigItems = render.recommendations.map { option ->
                    DisambiguationItem(
                        text = option.title.capitalize(),
                        action = {
                            launchScope.launch {
                                // Recommendations hide the avatar before running the chosen
                                // callback.
                                viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                                // Each tap starts a new coroutine in launchScope, so tapping twice
                                // runs the callback twice. The coroutine outlives this emit call
                                // and ends only if it finishes or launchScope is cancelled.
                                option.callback()
                            }
                        }
                    )
                }

                // Recommendations reuse CloudResponseReceived, the event plain events send. Only
                // the added disambiguationItems set them apart.
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudResponseReceived(
                        message = render.title.capitalize(),
                        disambiguationItems = disambigItems,
                        requestId = render.requestId
                    )
                )
                // Recommendations also use the error chime.
                viewModel.playChimeUseCase.playErrorChime()
            }
            is RenderConfirmation -> {
                // Sends exactly two options, confirm then cancel. Their titles come from
                // render.option without capitalizing. Cancel calls onAvatarEvent directly rather
                // than launching in launchScope.
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudNotificationReceived(
                        message = render.title.capitalize(),
                        requestId = render.requestId,
                        options = listOf(
                            NortadorOption(
                                title = render.option.confirmTitle,
                                action = {
                                    launchScope.launch {
                                        // Confirm runs the callback first and hides afterwards,
                                        // the reverse of the recommendation order.
                                        render.option.callback()
                                        // Runs only after the callback returns normally. If the
                                        // callback throws, ClearToHidden is never sent.
                                        viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                                    }
                                }
                            ),
                            NortadorOption(
                                title = render.option.cancelTitle,
                                action = {
                                    viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                                }
                            )
                        )
                    )
                )
                // Plays after the notification event has been handed to the view model, matching
                // the order in the other branches.
                viewModel.playChimeUseCase.playErrorChime()
            }
        }
    }
}
