/*
 * Koin definition for ShortcutDataDaoModernImpl, whose two arguments are both resolved at
 * construction by their parameter types.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoModernImpl

val shortcutDataDaoDefinition: Definition<ShortcutDataDaoModernImpl> = {
    ShortcutDataDaoModernImpl(
        get(),
        get()
    )
}
