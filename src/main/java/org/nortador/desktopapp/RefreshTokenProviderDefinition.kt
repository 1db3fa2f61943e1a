/*
 * Koin definition that builds RefreshTokenProviderImpl from token storage, the OAuth2 helper, the
 * app state handler and InstantHelper.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao

/**
 * The Koin graph must provide all four dependencies; if any is missing, resolution fails when this
 * definition runs.
 */
private val RefreshTokenProviderDefinition: Definition<RefreshTokenProviderImpl> = {
    RefreshTokenProviderImpl(get<TokenDataDao>(), get<OAuth2Helper>(), get<StateHandler>(), get<InstantHelper>())
}
