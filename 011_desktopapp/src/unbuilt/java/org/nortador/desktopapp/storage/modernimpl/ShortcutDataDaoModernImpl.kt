/*
 * Supplies the remote-control shortcut mapping, taken either from PreferencesFileStorage or from a
 * built-in default set driven by StageConfig. get returns the stored data only when isDefault is
 * false. Otherwise it builds the defaults again on every call. update starts from get, replaces
 * only the actions and writes the result back to storage.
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

class ShortcutDataDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
    private val config: StageConfig,
) : ShortcutDataDao {

    /**
     * Only actions are taken from the argument. Any other field keeps the value held by the data
     * that get returns.
     */
    override fun update(newShortcutData: ShortcutData): ShortcutData =
        update { shortcutData ->
            shortcutData.copy(actions = newShortcutData.actions)
        }

    override fun get(): ShortcutData =
        (if (!isDefault()) preferencesFileStorage.shortcutData else null)
            ?: createDefaultShortcutData()

    // Only shortcuts synced from the cloud are used; otherwise the defaults apply.
    override fun isDefault(): Boolean =
        !(config.applicationConfig.shortcutsFromCloudEnabled &&
                preferencesFileStorage.shortcutData?.actions.isNullOrEmpty().not())

    /**
     * Because this starts from get(), an update made while the defaults apply stores a copy of the
     * default data rather than of whatever was stored before.
     */
    private fun update(operation: (ShortcutData) -> ShortcutData): ShortcutData =
        operation(get()).also {
            preferencesFileStorage.shortcutData = it
        }

    private fun createDefaultShortcutData(): ShortcutData {
        // Three keys open a URL read from the application config, and SHORTCUT_3 takes a
        // screenshot with no params. mapOf keeps insertion order, so SHORTCUT_1 comes last when
        // the map is iterated.
        val actions = mapOf(
            KeyCode.SHORTCUT_2 to ShortcutAction(
                agentName = BrowserAgent.NAME,
                capability = "OPEN_URL",
                params = buildOpenUrlParams(config.applicationConfig.shortcut2Url)
            ),
            KeyCode.SHORTCUT_3 to ShortcutAction(
                agentName = UserGesturesAgent.agentName,
                capability = "TAKE_SCREENSHOT",
                params = null,
            ),
            KeyCode.SHORTCUT_4 to ShortcutAction(
                agentName = BrowserAgent.NAME,
                capability = "OPEN_URL",
                params = buildOpenUrlParams(config.applicationConfig.shortcut4Url)
            ),
            KeyCode.SHORTCUT_1 to ShortcutAction(
                agentName = BrowserAgent.NAME,
                capability = "OPEN_URL",
                params = buildOpenUrlParams(config.applicationConfig.shortcut1Url)
            ),
        )
        return ShortcutData(actions = actions)
    }
}
