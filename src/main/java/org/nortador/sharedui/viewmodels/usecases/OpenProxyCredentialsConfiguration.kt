package org.nortador.sharedui.viewmodels.usecases

/**
 * Requests to open the proxy credentials configuration.
 */
interface OpenProxyCredentialsConfiguration {
    /**
     * Not suspending, so it can be called outside coroutines, such as event handlers.
     */
    operator fun invoke()
}
