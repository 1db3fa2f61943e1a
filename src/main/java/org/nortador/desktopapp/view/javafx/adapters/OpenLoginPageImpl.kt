package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage

class OpenLoginPageImpl(
    private val avatarStateManager: BaseAvatarStateManager,
    private val desktopWrapper: DesktopWrapper,
    private val oAuth2Helper: OAuth2Helper
) : OpenLoginPage {
    override fun invoke() {
        desktopWrapper.browse(URI(oAuth2Helper.loginUrl))
    }
}
