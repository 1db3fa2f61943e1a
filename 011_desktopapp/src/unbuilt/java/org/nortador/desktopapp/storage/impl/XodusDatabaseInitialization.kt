/*
 * Opens the encrypted Xodus/DNQ entity store used by the storage layer. It registers the entity
 * types with XdModel, opens the store in a directory under the given path with ChaCha
 * stream-cipher settings, and builds metadata for the registered hierarchy. Registration has to
 * come first, because initMetaData reads XdModel.hierarchy. Any failure along the way increments
 * the storage-start error metric and is rethrown wrapped in UnableToPerformStorageOperation.
 */
package org.nortador.desktopapp.storage.impl

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import java.io.File
import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.XdModel
import kotlinx.dnq.store.container.StaticStoreContainer
import kotlinx.dnq.util.initMetaData
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.storage.UnableToPerformStorageOperation
import org.nortador.desktopapp.storage.keygeneration.DatabaseCipherGenerator
import org.nortador.desktopapp.storage.model.ApplicationVersionMetaEntity
import org.nortador.desktopapp.storage.model.BrowserApplicationConfigEntity
import org.nortador.desktopapp.storage.model.ChatSettingsEntity
import org.nortador.desktopapp.storage.model.DeviceDataEntity
import org.nortador.desktopapp.storage.model.FtueDataEntity
import org.nortador.desktopapp.storage.model.LogEventEntity
import org.nortador.desktopapp.storage.model.LoggingEventEntity
import org.nortador.desktopapp.storage.model.PersistentConfigEntity
import org.nortador.desktopapp.storage.model.TokenDataEntity

const val DB_FILE_NAME = "NortadorDesktopAppXodusDatabase"

fun initDatabase(path: String, cipherKeyGenerator: DatabaseCipherGenerator): TransientEntityStore = try {
    // An entity type left out of this list gets no metadata from initMetaData below.
    XdModel.registerNodes(
        DeviceDataEntity,
        TokenDataEntity,
        LoggingEventEntity,
        LogEventEntity,
        PersistentConfigEntity,
        BrowserApplicationConfigEntity,
        FtueDataEntity,
        ChatSettingsEntity,
        ApplicationVersionMetaEntity
    )

    val databaseHome = getXodusDatabaseFile(path)
    // DB_FILE_NAME is used both as the directory under path and as the store name.
    val store: TransientEntityStoreImpl = StaticStoreContainer.init(databaseHome, DB_FILE_NAME) {
        cipherId = "jetbrains.exodus.crypto.streamciphers.ChaChaStreamCipherProvider"
        // Existing data can only be read back with the same key and IV it was written with.
        cipherKey = cipherKeyGenerator.get()
        cipherBasicIV = 271828182845904523
    }
    initMetaData(XdModel.hierarchy, store)
    store
} catch (e: Throwable) {
    Metric.instance().counterIncrement(MetricName.APP_ERROR_START_STORAGE)
    throw UnableToPerformStorageOperation(e)
}

/**
 * Gives the same directory that initDatabase opens.
 */
fun getXodusDatabaseFile(path: String) = File(path, DB_FILE_NAME)
