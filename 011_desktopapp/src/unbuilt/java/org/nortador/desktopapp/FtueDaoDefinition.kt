/*
 * Koin definition that creates FtueDaoTransitionImpl when the container is asked for one.
 */
package org.nortador.desktopapp

import jetbrains.exodus.database.TransientEntityStore
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import org.nortador.desktopapp.storage.transitionimpl.FtueDaoTransitionImpl

/**
 * Resolution fails if nothing is registered under "modern_preferences"; the last argument is
 * looked up by its parameter type alone.
 */
val ftueDaoDefinition: Definition<FtueDaoTransitionImpl> = {
    FtueDaoTransitionImpl(
        get(named("modern_preferences")),
        inject<TransientEntityStore>(),
        get()
    )
}
