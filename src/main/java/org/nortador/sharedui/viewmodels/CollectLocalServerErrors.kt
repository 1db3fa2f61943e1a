/*
 * Turns local server errors into user-facing error events with a chime, and handles only
 * wrong-region errors.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.LocalServerError
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors

internal suspend fun AvatarViewModelImpl.collectLocalServerErrors(observeLocalServerErrors: ObserveLocalServerErrors) {
    // Suspends until the error flow completes, so it must run in its own coroutine.
    observeLocalServerErrors.errors.collect { error ->
        when (error) {
            // Other error values match no branch and are dropped.
            LocalServerError.WRONG_REGION -> {
                // The error offers one option whose action opens the change-region flow, and then
                // the error chime plays.
                onAvatarEvent(
                    BaseAvatarEvent.CloudErrorResponseReceived(
                        message = Strings.LOGIN_WRONG_REGION_ERROR_MESSAGE,
                        errorNotificationOptions = listOf(
                            ErrorNotificationOption(Strings.SELECT_CTA, changeRegionUseCase::showChangeRegionFlow),
                        ),
                    )
                )
                playChimeUseCase.playErrorChime()
            }
        }
    }
}
