/*
 * Translates each cloud render result collected from a flow into an avatar event on the view
 * model, choosing the event kind by the result's subtype. Titles are capitalized before display,
 * and each event carries the result's request id. Recommendation and confirmation results attach
 * clickable options whose callbacks run later in the injected scope, after emit has returned, so
 * that scope must outlive the collection. Alerts, recommendations and confirmations also play the
 * error chime, but plain events do not.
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
 * Turns cloud render results into avatar events on [viewModel]
 *
 * @property scope scope the option callbacks are launched in
 */
internal class RenderEventCollector(
    private val viewModel: AvatarViewModelImpl,
    private val scope: CoroutineScope,
) : FlowCollector<Render> {
    override suspend fun emit(value: Render) {
        when (value) {
            is RenderAlert -> {
                // Alerts become error responses that carry no options.
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudErrorResponseReceived(
                        message = value.title.capitalize(),
                        requestId = value.requestId,
                    ),
                )
                viewModel.playChimeUseCase.playErrorChime()
            }

            is RenderEvent -> {
                // This is the only branch that plays no chime after posting its event.
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudResponseReceived(
                        value.title.capitalize(),
                        requestId = value.requestId,
                    ),
                )
            }

            is RenderRecommendations -> {
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudResponseReceived(
                        message = value.title.capitalize(),
                        disambiguationItems = value.recommendations.map { disambiguationItem ->
                            DisambiguationItem(
                                disambiguationItem.title.capitalize(),
                                {
                                    // The click lambda launches a coroutine instead of running the
                                    // callback inline, so the callback runs in the scope, apart
                                    // from this emit call.
                                    scope.launch {
                                        // The avatar is cleared before the item's callback starts,
                                        // which is the reverse of the confirm path below.
                                        viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                                        disambiguationItem.callback()
                                    }
                                },
                            )
                        },
                        requestId = value.requestId,
                    ),
                )
                viewModel.playChimeUseCase.playErrorChime()
            }

            is RenderConfirmation -> {
                viewModel.onAvatarEvent(
                    BaseAvatarEvent.CloudNotificationReceived(
                        message = value.title.capitalize(),
                        requestId = value.requestId,
                        options = listOf(
                            NortadorOption(
                                value.option.confirmTitle,
                            ) {
                                scope.launch {
                                    // The confirm callback finishes before the clear, so the
                                    // notification stays up while it runs.
                                    value.option.callback()
                                    viewModel.onAvatarEvent(
                                        BaseAvatarEvent.ClearToHidden,
                                    )
                                }
                            },
                            NortadorOption(
                                value.option.cancelTitle,
                            ) {
                                // Cancel clears directly without launching, because it has no
                                // callback to run.
                                viewModel.onAvatarEvent(
                                    BaseAvatarEvent.ClearToHidden,
                                )
                            },
                        ),
                    ),
                )
                viewModel.playChimeUseCase.playErrorChime()
            }
        }
    }
}
