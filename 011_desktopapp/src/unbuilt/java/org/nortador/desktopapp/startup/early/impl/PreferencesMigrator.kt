/*
 * Moves stored data out of the old Xodus database into the preferences file, the SQLite database
 * and the token credentials store during the earliest startup phase. The companion holds the
 * outcome for later readers. Migration counts as done once the Xodus directory is gone. If the old
 * database cannot be opened, it is deleted and the result is CRITICALLY_FAILED. If the copy fails,
 * the new stores are wiped and the Xodus directory is kept, so a later start can retry; on success
 * the Xodus directory is deleted.
 */
package org.nortador.desktopapp.startup.early.impl

import java.io.File
import java.nio.file.Path
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.startup.early.StartUpHook
import org.nortador.desktopapp.storage.UnableToPerformStorageOperation
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore
import org.nortador.desktopapp.storage.impl.getXodusDatabaseFile
import org.nortador.desktopapp.storage.impl.initDatabase
import org.nortador.desktopapp.storage.keygeneration.DatabaseCipherGenerator
import org.nortador.desktopapp.storage.keygeneration.getDatabaseCipherGenerator
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase
import org.nortador.desktopapp.storage.transitionimpl.MigrationUseCase

class PreferencesMigrator : StartUpHook {
    companion object {
        /**
         * Stays UNNECESSARY until runStartupHookAtT0 assigns the result of migratePreferences.
         */
        var migrationResult = MigrationResult.UNNECESSARY
        /**
         * Set only when the old database fails to open; other failures leave it null.
         */
        var migrationException: Throwable? = null

        /**
         * A Xodus location that is missing, or is a plain file, counts as migrated.
         */
        fun isMigrated(dataPath: String) = getXodusDatabaseFile(dataPath).isDirectory.not()
    }

    override fun runStartupHookAtT0() {
        migrationResult = migratePreferences()
    }

    private fun migratePreferences(): MigrationResult {
        val config = StageConfig(10.toDuration(DurationUnit.MINUTES))

        val dataPath = AppDataDirectory.getAppDataDirectory()
        if (isMigrated(dataPath)) {
            return MigrationResult.UNNECESSARY
        }

        val databaseCipherGenerator: DatabaseCipherGenerator = getDatabaseCipherGenerator(config)
        val xodusDatabase = try {
            initDatabase(path = dataPath, dbCipherGenerator = databaseCipherGenerator)
        } catch (ex: UnableToPerformStorageOperation) {
            migrationException = ex

            // Cannot migrate if can't init database
            getXodusDatabaseFile(dataPath).deleteRecursively()
            return MigrationResult.CRITICALLY_FAILED
        }
        val preferencesFileStorage = PreferencesFileStorage(dir = dataPath)
        val sqliteDatabase = SqliteDatabase(dbFolder = dataPath)
        val credentialsStore = getTokenCredentialsStore(config)
        val migrationUseCase = MigrationUseCase(
            lazy { xodusDatabase },
            preferencesFileStorage,
            sqliteDatabase,
            credentialsStore,
        )
        val applied = migrationUseCase.executeMigration()
        return if (applied.isSuccess) {
            // Set before close() so the forced setting is in effect when the environment shuts
            // down, which has to happen before its files are deleted.
            xodusDatabase.persistentStore.environment.environmentConfig.envCloseForcedly = true
            xodusDatabase.close()
            File(Path.of(xodusDatabase.location).toAbsolutePath().toString()).deleteRecursively()
            MigrationResult.SUCCEEDED
        } else {
            xodusDatabase.persistentStore.environment.environmentConfig.envCloseForcedly = true
            xodusDatabase.close()
            preferencesFileStorage.delete()
            sqliteDatabase.deleteDatabase()
            credentialsStore.clear()
            MigrationResult.FAILED
        }
    }
}
