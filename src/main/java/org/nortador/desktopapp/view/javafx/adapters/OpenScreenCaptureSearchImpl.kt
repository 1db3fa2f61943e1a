package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSearch

class OpenScreenCaptureSearchImpl(
    private val desktopWrapper: DesktopWrapper,
) : OpenScreenCaptureSearch {
    override fun invoke(url: String) {
        desktopWrapper.browse(URI.create(url))
    }
}
