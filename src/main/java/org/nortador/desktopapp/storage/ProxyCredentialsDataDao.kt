/*
 * Interface for proxy credentials keyed by address string, which exposes the stored entries and
 * the requested addresses as StateFlows.
 */
package org.nortador.desktopapp.storage

import kotlinx.coroutines.flow.StateFlow

interface ProxyCredentialsDataDao {
    val proxyCredentialsData: StateFlow<Map<String, ProxyCredentialsData>>
    val requestCredentials: StateFlow<List<String>>

    /**
     * Takes a non-null user and password, though the stored ProxyCredentialsData fields may be
     * null.
     */
    fun updateCredentials(proxyAddress: String, proxyUser: String, proxyPassword: String): Boolean

    fun clear(proxyAddress: String): Boolean

    fun get(proxyAddress: String): ProxyCredentialsData?

    fun requestCredentials(proxyAddress: String)

    fun buildProxyAddress(host: String, port: Int): String
}
