package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.ProxyCredentialsData

/**
 * Contract for per-proxy-address credential storage: look up, store, or remove a user and password
 * pair.
 */
interface ProxyCredentialsStore {
    fun get(proxyAddress: String): ProxyCredentialsData?
    fun set(proxyAddress: String, proxyUser: String?, proxyPassword: String?): Boolean
    fun clear(proxyAddress: String): Boolean
}
