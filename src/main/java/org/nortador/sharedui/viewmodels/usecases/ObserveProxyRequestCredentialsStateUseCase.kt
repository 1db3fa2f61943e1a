package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

/**
 * Provides the latest requested proxy credentials.
 */
interface ObserveProxyRequestCredentialsStateUseCase {
    /**
     * As a StateFlow, new collectors receive the latest list immediately.
     */
    val requestCredentials: StateFlow<List<String>>
}
