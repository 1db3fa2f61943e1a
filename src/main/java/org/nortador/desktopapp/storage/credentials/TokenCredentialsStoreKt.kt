/*
 * Picks a token store by host operating system: the Windows credential manager, the macOS
 * keychain, or the in-memory mock for any other host. appName scopes the entries in the two native
 * stores and is ignored by the mock.
 */
@file:JvmName("TokenCredentialsStoreKt")

package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.credentials.impl.MacTokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.impl.WindowsTokenCredentialsStore

fun getTokenCredentialsStore(appName: String): TokenCredentialsStore {
    return when (HostOS.hostOs) {
        OS.Windows -> WindowsTokenCredentialsStore(appName)
        OS.MacOS -> MacTokenCredentialsStore(appName)
        else -> MockTokenCredentialsStore()
    }
}
