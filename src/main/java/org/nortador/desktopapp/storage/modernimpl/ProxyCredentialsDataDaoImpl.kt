/*
 * Keeps proxy credentials in an in-memory map, exposed as a StateFlow, in front of a
 * ProxyCredentialsStore, along with a flow of addresses waiting for credentials. updateCredentials
 * writes to the store, caches the pair, removes the address from the pending list and records when
 * it happened. clear refuses while that record is under 30 seconds old, and get falls back to the
 * store and caches what it finds.
 */
package org.nortador.desktopapp.storage.modernimpl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.Duration.Companion.seconds
import org.nortador.desktopapp.storage.ProxyCredentialsData
import org.nortador.desktopapp.storage.ProxyCredentialsDataDao
import org.nortador.desktopapp.storage.credentials.ProxyCredentialsStore

class ProxyCredentialsDataDaoImpl(
    private val proxyCredentialsStore: ProxyCredentialsStore
) : ProxyCredentialsDataDao {
    /**
     * Maps each address to its credentials; every change assigns a new map, so collectors see each
     * update.
     */
    private val _proxyCredentialsData = MutableStateFlow(emptyMap<String, ProxyCredentialsData>())
    override val proxyCredentialsData: StateFlow<Map<String, ProxyCredentialsData>> =
        _proxyCredentialsData.asStateFlow()
    /**
     * requestCredentials appends without checking, so an address can appear more than once;
     * updateCredentials removes every copy.
     */
    private val _requestCredentials = MutableStateFlow<List<String>>(emptyList())
    override val requestCredentials = _requestCredentials.asStateFlow()

    /**
     * Holds pairs of a System.nanoTime stamp and an address, and is pruned only when purgeExpired
     * runs.
     */
    private var _recentRequestCredentials = emptyList<Pair<Long, String>>()

    /**
     * We keep track of recent credential updates, and refuse to clear any made in the last 30 seconds.
     */
    companion object {
        private val maxTTL = 30.seconds.inWholeNanoseconds
    }

    override fun updateCredentials(proxyAddress: String, proxyUser: String, proxyPassword: String): Boolean {
        // The cache and the pending list are updated even when the store write fails; succeeded is
        // only passed back to the caller.
        val succeeded = proxyCredentialsStore.set(proxyAddress, proxyUser, proxyPassword)
        _recentRequestCredentials = purgeExpired(_recentRequestCredentials).toMutableList().also {
            it.add(System.nanoTime() to proxyAddress)
        }.toList()

        _proxyCredentialsData.value =
            _proxyCredentialsData.value + (proxyAddress to ProxyCredentialsData(proxyUser, proxyPassword))
        _requestCredentials.value = _requestCredentials.value.filterNot { it == proxyAddress }

        return succeeded
    }

    /**
     * Keeps entries no older than maxTTL. For example, an entry stamped at t is kept when checked
     * at t plus 10 s and dropped at t plus 31 s.
     */
    private fun purgeExpired(requests: List<Pair<Long, String>>) =
        requests.filterNot { it.first < System.nanoTime() - maxTTL }

    override fun clear(proxyAddress: String): Boolean {
        _recentRequestCredentials = purgeExpired(_recentRequestCredentials)
        // While the address is still protected, this returns false and touches neither the store
        // nor the cache.
        if (_recentRequestCredentials.find { it.second == proxyAddress } != null) return false

        return proxyCredentialsStore.clear(proxyAddress).also {
            // The cached entry is removed whatever the store's clear returned.
            _proxyCredentialsData.value = _proxyCredentialsData.value.filter { it.key != proxyAddress }
        }
    }

    override fun get(proxyAddress: String): ProxyCredentialsData? {
        // The cache is checked first; a miss in the store is not cached, so the next call asks the
        // store again.
        return _proxyCredentialsData.value[proxyAddress] ?: proxyCredentialsStore.get(proxyAddress)
            ?.also { proxyCredentialsData ->
                _proxyCredentialsData.value = _proxyCredentialsData.value + (proxyAddress to proxyCredentialsData)
            }
    }

    override fun requestCredentials(proxyAddress: String) {
        _requestCredentials.value = _requestCredentials.value + proxyAddress
    }

    /**
     * For example, host "proxy" and port 8080 give "proxy:8080".
     */
    override fun buildProxyAddress(host: String, port: Int) = "$host:$port"
}
