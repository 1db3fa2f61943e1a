/*
 * Koin definition constructing ChatSettingsDaoTransitionImpl from a qualified lookup, a lazily
 * injected entity store and a dependency matched by type.
 */
package org.nortador.desktopapp

import jetbrains.exodus.database.TransientEntityStore
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import org.nortador.desktopapp.storage.transitionimpl.ChatSettingsDaoTransitionImpl

/**
 * Arguments follow the constructor's parameter order, and each untyped get() infers its type from
 * the parameter it fills.
 */
val chatSettingsDaoDefinition: Definition<ChatSettingsDaoTransitionImpl> = {
    ChatSettingsDaoTransitionImpl(
        get(named("modern_preferences")),
        inject<TransientEntityStore>(),
        get()
    )
}
