/*
 * Supplies the remote-control shortcut mapping, choosing between actions saved in preferences and
 * a built-in default set taken from the stage config. isDefault decides which source wins, get
 * applies that choice, and update copies new actions onto what get returns and saves the result.
 * While the cloud flag is off, saved data is still written but is never read back.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlParams
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.storage.ShortcutAction
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.storage.ShortcutDataDao

class ShortcutDataDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
    private val config: StageConfig,
) : ShortcutDataDao {

    override fun update(newShortcutData: ShortcutData): ShortcutData = update {
        it.copy(
            actions = newShortcutData.actions
        )
    }

    override fun get(): ShortcutData {
        // For example, with the flag on and a non-empty saved map, the saved data is returned;
        // with the flag on and an empty or absent map, or with the flag off, the default set is
        // returned.
        val shortcutData = if (isDefault()) {
            null
        } else {
            preferencesFileStorage.shortcutData
        }

        return shortcutData ?: createDefaultShortcutData()
    }

    override fun isDefault(): Boolean {
        return with(config.applicationConfig) {
            // Elvis binds tighter than ||, so missing shortcutData or missing actions counts as
            // default, the same as an empty map.
            !shortcutsFromCloudEnabled || preferencesFileStorage.shortcutData
                ?.actions
                ?.isEmpty() ?: true
        }
    }

    private fun update(operation: (ShortcutData) -> ShortcutData): ShortcutData {
        return operation(get()).also {
            preferencesFileStorage.shortcutData = it
        }
    }

    private fun createDefaultShortcutData(): ShortcutData {
        // mapOf keeps insertion order, so iteration runs 2, 3, 4, 1 rather than by key number; the
        // screenshot action takes no params.
        return ShortcutData(
            mapOf(
                KeyCode.SHORTCUT_2 to ShortcutAction(
                    agent = BrowserAgent.NAME,
                    action = "OPEN_URL",
                    params = buildOpenUrlParams(config.applicationConfig.shortcut2Url)
                ),
                KeyCode.SHORTCUT_3 to ShortcutAction(
                    agent = UserGesturesAgent.agentName,
                    action = "TAKE_SCREENSHOT",
                    params = null
                ),
                KeyCode.SHORTCUT_4 to ShortcutAction(
                    agent = BrowserAgent.NAME,
                    action = "OPEN_URL",
                    params = buildOpenUrlParams(config.applicationConfig.shortcut4Url)
                ),
                KeyCode.SHORTCUT_1 to ShortcutAction(
                    agent = BrowserAgent.NAME,
                    action = "OPEN_URL",
                    params = buildOpenUrlParams(config.applicationConfig.shortcut1Url)
                )
            )
        )
    }
}
