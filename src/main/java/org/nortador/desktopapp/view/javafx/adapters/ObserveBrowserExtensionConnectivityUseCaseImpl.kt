/*
 * Exposes the desktop app's browser connection state through the shared UI use case interface for
 * observing browser extension connectivity.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase

class ObserveBrowserExtensionConnectivityUseCaseImpl(
    private val webSocketBrowserConnectionState: BrowserConnectionState,
) : ObserveBrowserExtensionConnectionStateUseCase {
    /**
     * The custom getter reads connectionState again on each access instead of storing it once at
     * construction.
     */
    override val isBrowserExtensionConnected get() = webSocketBrowserConnectionState.connectionState
}
