/*
 * Koin definition that builds PersistentConfigDaoTransitionImpl, with its entity store injected
 * lazily rather than fetched at construction.
 */
package org.nortador.desktopapp

import jetbrains.exodus.database.TransientEntityStore
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import org.nortador.desktopapp.storage.transitionimpl.PersistentConfigDaoTransitionImpl

/**
 * Each run of this lambda performs fresh lookups; how often it runs depends on how the definition
 * is registered.
 */
val persistentConfigDaoDefinition: Definition<PersistentConfigDaoTransitionImpl> = {
    PersistentConfigDaoTransitionImpl(
        // flag registered under "modern_preferences"
        get(named("modern_preferences")),
        inject<TransientEntityStore>(),
        get()
    )
}
