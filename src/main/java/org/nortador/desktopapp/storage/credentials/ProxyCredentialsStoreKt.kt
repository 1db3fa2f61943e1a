/*
 * Picks the credential store for the host OS: the Windows credential manager store on Windows, the
 * macOS keychain store on Mac, and the in-memory store on any other OS, which ignores appName.
 */
@file:JvmName("ProxyCredentialsStoreKt")

package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.credentials.impl.MacProxyCredentialsStore
import org.nortador.desktopapp.storage.credentials.impl.WindowsProxyCredentialsStore

fun getProxyCredentialsStore(appName: String): ProxyCredentialsStore {
    return when (HostOS.hostOs) {
        OS.Windows -> WindowsProxyCredentialsStore(appName)
        OS.MacOS -> MacProxyCredentialsStore(appName)
        else -> MockProxyCredentialsStore()
    }
}
