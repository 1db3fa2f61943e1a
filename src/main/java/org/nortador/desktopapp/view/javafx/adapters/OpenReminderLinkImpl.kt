package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink

class OpenReminderLinkImpl(
    private val desktopWrapper: DesktopWrapper,
) : OpenReminderLink {
    override fun invoke(link: String) {
        desktopWrapper.browse(URI.create(link))
    }
}
