/*
 * Builds a StickyNotificationViewModel from a Koin scope. It fetches four use cases and the
 * coroutine scope registered as "viewModelScope", then passes them to the constructor, and it
 * never reads the parameter holder.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase

internal object StickyNotificationViewModelFactory: (koinScope: Scope, ParametersHolder) -> StickyNotificationViewModel {
    override fun invoke(koinScope: Scope, params: ParametersHolder): StickyNotificationViewModel {
        val observeReminderUseCase = koinScope.get<ObserveReminderUseCase>()
        val openReminderLink = koinScope.get<OpenReminderLink>()
        val playChimeUseCase = koinScope.get<PlayChimeUseCase>()
        val renderConfirmationUseCase = koinScope.get<DefaultRenderConfirmationUseCase>()
        // The qualifier must match the name the scope was declared under, or Koin cannot resolve
        // it.
        val viewModelScope = koinScope.get<CoroutineScope>(named("viewModelScope"))

        // Arguments are positional: render confirmation goes third and the chime use case fourth,
        // the reverse of the order they were fetched.
        return StickyNotificationViewModel(
            observeReminderUseCase, openReminderLink, renderConfirmationUseCase, playChimeUseCase, viewModelScope
        )
    }
}
