/*
 * Copies stored settings from the entity-store DAOs into their modern counterparts, in a fixed
 * order. App version, browser, chat, device, first-time-use and product type go to the preferences
 * file; tokens go to the credentials store; logged events go to the SQLite database. Each step
 * reads through a legacy DAO and writes through a newly built modern DAO. A failure outside the
 * logging step wipes all three modern targets and returns failure, while a logging failure only
 * adds a warning.
 */
package org.nortador.desktopapp.storage.transitionimpl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.impl.ApplicationVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.impl.BrowserApplicationConfigDaoImpl
import org.nortador.desktopapp.storage.impl.ChatSettingsDaoImpl
import org.nortador.desktopapp.storage.impl.DeviceDataDaoImpl
import org.nortador.desktopapp.storage.impl.FtueDaoImpl
import org.nortador.desktopapp.storage.impl.LoggingEventDaoImpl
import org.nortador.desktopapp.storage.impl.PersistentConfigDaoImpl
import org.nortador.desktopapp.storage.impl.TokenDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.ChatSettingsDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoModernImpl

internal class MigrationUseCase(
    private val store: Lazy<TransientEntityStore>,
    private val preferencesFileStorage: PreferencesFileStorage,
    private val database: SqliteDatabase,
    private val tokenCredentialsStore: TokenCredentialsStore
) {

    /**
     * Returns success with a list of warnings, which holds at most one entry because only the
     * logging catch adds to it. Otherwise it returns failure carrying the first Exception thrown
     * by a non-logging step.
     */
    fun executeMigration(): Result<List<String>> {
        val warnings = mutableListOf<String>()
        try {

            // Each step reads and then writes. If one throws, the later steps do not run, and
            // earlier writes are undone only by the wholesale cleanup below.
            val applicationVersionMetaData = ApplicationVersionMetaDataDaoImpl(store).get()
            ApplicationVersionMetaDataDaoModernImpl(preferencesFileStorage).update(
                currentVersion = applicationVersionMetaData.currentVersion,
                userNotified = applicationVersionMetaData.userNotified
            )

            val browserApplicationConfig = BrowserApplicationConfigDaoImpl(store).get()
            BrowserApplicationConfigDaoModernImpl(preferencesFileStorage).updateBrowserType(
                type = browserApplicationConfig.browserType,
                profile = browserApplicationConfig.browserProfile
            )

            val chatSettings = ChatSettingsDaoImpl(store).get()
            ChatSettingsDaoModernImpl(preferencesFileStorage)
                .updateSettings(chatSettings.muted)

            val deviceData = DeviceDataDaoImpl(store).get()
            DeviceDataDaoModernImpl(preferencesFileStorage).run {
                saveDeviceIds(
                    deviceId = deviceData.deviceId,
                    alternateId = deviceData.alternateId
                )
                updateVersion(deviceData.browserAgentVersion)
            }

            // Only the current value of the legacy StateFlow is copied, as a snapshot taken at
            // this moment.
            val ftueDaoImpl = FtueDaoImpl(store)
            FtueDaoModernImpl(preferencesFileStorage).update(
                state = ftueDaoImpl.getState().value
            )

            val persistentConfig = PersistentConfigDaoImpl(store).get()
            PersistentConfigDaoModernImpl(preferencesFileStorage).updateProductType(
                type = persistentConfig.productType
            )

            val tokenData = TokenDataDaoImpl(store).get()
            // Tokens move only when both are non-null. For example, an access token with a null
            // refresh token is skipped, and nothing is written to tokenCredentialsStore.
            if (tokenData.accessToken != null && tokenData.refreshToken != null) {
                TokenDataDaoModernImpl(tokenCredentialsStore).updateTokens(
                    tokenData.accessToken,
                    tokenData.refreshToken
                )
            }

            // Logging runs in its own try so that losing old log events does not undo the settings
            // already migrated. Its errors become a warning instead of triggering the cleanup.
            try {
                LoggingEventDaoImpl(store).run {
                    val destination = LoggingEventDaoModernImpl(database)
                    // The loop ends only when getBatch returns an empty list, so it relies on each
                    // call yielding events not yet handed out. In that case 2500 events arrive as
                    // 1000, 1000 and 500, and the fourth call ends the loop.
                    var batch = getBatch(size = 1000)
                    while (batch.isNotEmpty()) {
                        batch.forEach { item ->
                            destination.add(item)
                        }
                        batch = getBatch(size = 1000)
                    }
                }
            } catch (ex: Exception) {
                warnings += "Error migrating emergency logger logs, will discard it: $ex"
            }

        } catch (ex: Exception) {
            // Cleanup clears only the modern targets and nothing here touches store, so a retry
            // starts from empty modern storage. If one of these calls throws, the remaining ones
            // are skipped and that exception escapes instead of a Result.
            preferencesFileStorage.delete()
            tokenCredentialsStore.clear()
            database.deleteDatabase()
            return Result.failure(ex)
        }
        // Reached once every non-logging step has succeeded, whether or not the logs were moved.
        return Result.success(warnings)
    }
}
