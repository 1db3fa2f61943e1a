/*
 * Keeps a set of nullable preference values in memory and mirrors them to a JSON file inside the
 * given directory. The values are read from the file once, at construction, and any read or parse
 * failure falls back to an empty set. Each property setter takes the instance lock, builds a new
 * immutable Preferences copy with one field changed, swaps it in and launches a write on the
 * serialization scope. The default scope runs on one thread, so writes run in launch order.
 * Getters only read the current snapshot, and waitForSync lets tests block until the latest write
 * ends.
 */
package org.nortador.desktopapp.storage.modernimpl

import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.ChatSettingsData
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FtueData
import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.storage.TokenCachedData
import org.nortador.desktopapp.storage.UsageRecommendationData
import org.nortador.sharedui.regionselection.Region

/**
 * The default scope has a single-thread dispatcher, which keeps file writes from running in
 * parallel; a caller-supplied scope decides that ordering instead.
 */
class PreferencesFileStorage(
    path: String,
    private val serializationScope: CoroutineScope = CoroutineScope(
        Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
    ),
) {
    private val preferencesFile = File(path, PREFERENCES_FILE_NAME)

    /**
     * Unknown keys in the file are skipped rather than failing the decode, which would otherwise
     * drop to the empty defaults below.
     */
    private val jsonEncoder = Json { ignoreUnknownKeys = true }

    /**
     * Every field defaults to null, so keys absent from the file decode as null and Preferences()
     * is the empty state.
     */
    @Serializable
    data class Preferences(
        val region: Region? = null,
        val locale: String? = null,
        val encryptedFeatureFlags: EncryptedFeatureFlags? = null,
        val tokenCachedData: TokenCachedData? = null,
        val applicationVersionMetaData: ApplicationVersionMetaData? = null,
        val firmwareVersionMetaData: FirmwareVersionMetaData? = null,
        val browserApplicationConfig: BrowserApplicationConfig? = null,
        val chatSettingsData: ChatSettingsData? = null,
        val deviceData: DeviceData? = null,
        val ftueData: FtueData? = null,
        val persistentConfig: PersistentConfig? = null,
        val shortcutData: ShortcutData? = null,
        val usageRecommendationData: UsageRecommendationData? = null,
    )

    /**
     * A missing file, denied access or malformed JSON all yield empty Preferences, and the next
     * setter then overwrites the file with only the values set since.
     */
    private var preferences = try {
        preferencesFile.inputStream()
            .use { jsonEncoder.decodeFromStream<Preferences>(it) }
    } catch (_: FileNotFoundException) {
        Preferences()
    } catch (_: SecurityException) {
        Preferences()
    } catch (_: Exception) {
        Preferences()
    }

    /**
     * Holds the most recently launched write; the job clears it on completion unless a newer write
     * has replaced it.
     */
    private var latestJob: Job? = null

    /**
     * Only the file is removed; the in-memory values remain, and the next setter writes all of
     * them back.
     */
    fun delete() {
        preferencesFile.delete()
    }

    /**
     * Callers hold the instance lock, as every setter does, so the snapshot swap and the latestJob
     * assignment happen together.
     */
    private fun serialize(value: Preferences) {
        preferences = value
        latestJob = serializationScope.launch {
            try {
                preferencesFile.outputStream().use {
                    // Writes the preferences field, not value, so a write that runs late stores
                    // the newest snapshot; e.g. setting region then locale quickly can make both
                    // writes contain both values.
                    jsonEncoder.encodeToStream(Preferences.serializer(), preferences, it)
                    it.flush()
                }
            } catch (_: Exception) {
            }
            // The identity check keeps a finished older job from clearing the reference to a newer
            // one that waitForSync must still join.
            synchronized(this@PreferencesFileStorage) {
                if (latestJob === coroutineContext[Job]) latestJob = null
            }
        }
    }

    @VisibleForTesting
    fun waitForSync() {
        runBlocking {
            // Only the latest job is joined; on the default one-thread dispatcher, earlier writes
            // finish before it, and any exception from the join is discarded.
            runCatching { latestJob?.join() }
        }
    }

    var region: Region?
        get() = preferences.region
        set(value) = synchronized(this) {
            serialize(preferences.copy(region = value))
        }

    var locale: String?
        get() = preferences.locale
        set(value) = synchronized(this) {
            serialize(preferences.copy(locale = value))
        }

    var encryptedFeatureFlags: EncryptedFeatureFlags?
        get() = preferences.encryptedFeatureFlags
        set(value) = synchronized(this) {
            serialize(preferences.copy(encryptedFeatureFlags = value))
        }

    var tokenCachedData: TokenCachedData?
        get() = preferences.tokenCachedData
        set(value) = synchronized(this) {
            serialize(preferences.copy(tokenCachedData = value))
        }

    var applicationVersionMetaData: ApplicationVersionMetaData?
        get() = preferences.applicationVersionMetaData
        set(value) = synchronized(this) {
            serialize(preferences.copy(applicationVersionMetaData = value))
        }

    var firmwareVersionMetaData: FirmwareVersionMetaData?
        get() = preferences.firmwareVersionMetaData
        set(value) = synchronized(this) {
            serialize(preferences.copy(firmwareVersionMetaData = value))
        }

    var browserApplicationConfig: BrowserApplicationConfig?
        get() = preferences.browserApplicationConfig
        set(value) = synchronized(this) {
            serialize(preferences.copy(browserApplicationConfig = value))
        }

    var chatSettingsData: ChatSettingsData?
        get() = preferences.chatSettingsData
        set(value) = synchronized(this) {
            serialize(preferences.copy(chatSettingsData = value))
        }

    var deviceData: DeviceData?
        get() = preferences.deviceData
        set(value) = synchronized(this) {
            serialize(preferences.copy(deviceData = value))
        }

    var ftueData: FtueData?
        get() = preferences.ftueData
        set(value) = synchronized(this) {
            serialize(preferences.copy(ftueData = value))
        }

    var persistentConfig: PersistentConfig?
        get() = preferences.persistentConfig
        set(value) = synchronized(this) {
            serialize(preferences.copy(persistentConfig = value))
        }

    var shortcutData: ShortcutData?
        get() = preferences.shortcutData
        set(value) = synchronized(this) {
            serialize(preferences.copy(shortcutData = value))
        }

    var usageRecommendationData: UsageRecommendationData?
        get() = preferences.usageRecommendationData
        set(value) = synchronized(this) {
            serialize(preferences.copy(usageRecommendationData = value))
        }

    companion object {
        /**
         * Resolved against the constructor path as its parent directory.
         */
        const val PREFERENCES_FILE_NAME = "mm-desktop-preferences.json"
    }

}
