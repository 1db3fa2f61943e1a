/*
 * Keeps a set of optional settings records in one JSON file under a given directory, loading it
 * once during construction and then serving every read from an in-memory Preferences snapshot.
 * Each setter copies the snapshot with one field changed, swaps the copy in and queues a
 * background write of the current snapshot on the serialization scope. The default scope runs on a
 * single-thread executor, so queued writes run one after another in launch order.
 */
package org.nortador.desktopapp.storage.modernimpl

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.ChatSettingsData
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FtueData
import org.nortador.desktopapp.storage.PersistentConfig
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.storage.UsageRecommendationData

class PreferencesFileStorage(
    path: String,
    private val serializationScope: CoroutineScope = CoroutineScope(
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    )
) {
    /**
     * The file name is fixed, so only the directory given as path varies.
     */
    private val preferencesFile: File = File(path, PREFERENCES_FILE_NAME)

    private val jsonEncoder = Json {
        // With unknown keys ignored, a file holding fields this class lacks still decodes; fields
        // missing from the file take their null defaults.
        ignoreUnknownKeys = true
    }

    /**
     * Loading runs while the object is built, so a slow or large file delays construction.
     */
    private var preferences: Preferences = try {
        FileInputStream(preferencesFile).use { fis ->
            jsonEncoder.decodeFromStream<Preferences>(fis)
        }
    } catch (e: FileNotFoundException) {
        // A missing file, as on first run, yields an all-null snapshot; the later catches do the
        // same for permission and decode errors.
        Preferences()
    } catch (e: SecurityException) {
        Preferences()
    } catch (e: Exception) {
        Preferences()
    }

    /**
     * Immutable snapshot whose fields all default to null, so Preferences() is empty and partial
     * JSON still decodes.
     */
    @Serializable
    data class Preferences(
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
     * Only the file is removed; the in-memory snapshot stays, and the next setter, or a write
     * already queued, writes the file again.
     */
    fun delete() {
        preferencesFile.delete()
    }

    private fun serialize(newPreferences: Preferences) {
        // The field is assigned on the calling thread before the write is queued, so getters see
        // the new value at once.
        preferences = newPreferences
        serializationScope.launch {
            try {
                // The write encodes the field as it is when the task runs, not newPreferences, so
                // two quick setters may both write the later snapshot.
                FileOutputStream(preferencesFile).use { fos ->
                    jsonEncoder.encodeToStream(preferences, fos)
                }
            } catch (e: Exception) {
                // Write failures are ignored; the in-memory preferences stay current.
            }
        }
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
        const val PREFERENCES_FILE_NAME = "mm-desktop-preferences.json"
    }
}
