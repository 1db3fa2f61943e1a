/*
 * Builds a SoloAvatarStateManager for Koin from the CoroutineScope qualified as viewModelScope.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager

internal object SoloAvatarStateManagerDefinition : (Scope, ParametersHolder) -> SoloAvatarStateManager {
    override fun invoke(scope: Scope, params: ParametersHolder): SoloAvatarStateManager {
        // The named qualifier selects the CoroutineScope registered under viewModelScope rather
        // than an unqualified one.
        return SoloAvatarStateManager(scope.get<CoroutineScope>(named("viewModelScope")))
    }
}
