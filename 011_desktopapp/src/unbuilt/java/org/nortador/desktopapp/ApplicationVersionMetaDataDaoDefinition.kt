/*
 * Koin definition that constructs ApplicationVersionMetaDataDaoTransitionImpl from three arguments
 * resolved from the container.
 */
package org.nortador.desktopapp

import jetbrains.exodus.database.TransientEntityStore
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import org.nortador.desktopapp.storage.transitionimpl.ApplicationVersionMetaDataDaoTransitionImpl

/**
 * The named lookup must match a definition registered under exactly that qualifier; the store
 * comes through inject as a Lazy, resolved only on first read.
 */
val applicationVersionMetaDataDaoDefinition: Definition<ApplicationVersionMetaDataDaoTransitionImpl> = {
    ApplicationVersionMetaDataDaoTransitionImpl(
        get(named("modern_preferences")),
        inject<TransientEntityStore>(),
        get()
    )
}
