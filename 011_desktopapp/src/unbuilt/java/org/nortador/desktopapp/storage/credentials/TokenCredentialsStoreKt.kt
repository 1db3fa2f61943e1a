@file:JvmName("TokenCredentialsStoreKt")

package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.credentials.impl.MacTokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.impl.WindowsTokenCredentialsStore

/**
 * Any host other than Windows or macOS gets the in-memory store, so its tokens do not persist.
 */
fun getTokenCredentialsStore(config: StageConfig): TokenCredentialsStore {
    return when (HostOS.hostOs) {
        OS.Windows -> WindowsTokenCredentialsStore(config)
        OS.MacOS -> MacTokenCredentialsStore(config)
        else -> MockTokenCredentialsStore()
    }
}
