/*
 * Builds BuzzRemoteUseCaseImpl from the scope's RCUService and device data DAO.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.view.javafx.adapters.BuzzRemoteUseCaseImpl

/**
 * The module registers this as single, so it runs only once.
 */
internal val BuzzRemoteUseCaseFactory = { scope: Scope, _: ParametersHolder ->
    val rcuService: RCUService = scope.get()
    BuzzRemoteUseCaseImpl(rcuService = rcuService, deviceDataDao = scope.get())
}
