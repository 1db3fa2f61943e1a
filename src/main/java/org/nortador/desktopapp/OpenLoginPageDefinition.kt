/*
 * Koin definition that builds OpenLoginPageImpl from three scope lookups: the avatar state
 * manager, the desktop wrapper and the OAuth2 helper.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager

internal object OpenLoginPageDefinition : (Scope, ParametersHolder) -> OpenLoginPageImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenLoginPageImpl {
        // All three are fetched eagerly with get, so a missing binding for any of them fails while
        // this definition runs, before OpenLoginPageImpl exists.
        val baseAvatarStateManager = scope.get<BaseAvatarStateManager>()
        val desktopWrapper = scope.get<DesktopWrapper>()
        val oAuth2Helper = scope.get<OAuth2Helper>()
        return OpenLoginPageImpl(baseAvatarStateManager, desktopWrapper, oAuth2Helper)
    }
}
