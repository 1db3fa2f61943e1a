/*
 * Keeps proxy credentials in an in-memory map keyed by the raw proxy address, so entries last only
 * as long as this instance.
 */
package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.ProxyCredentialsData

class MockProxyCredentialsStore : ProxyCredentialsStore {

  private var credentialsData = mutableMapOf<String, ProxyCredentialsData>()

  override fun get(proxyAddress: String): ProxyCredentialsData? {
    return credentialsData[proxyAddress]
  }

  /**
   * Always stores and reports success, even when both user and password are null.
   */
  override fun set(proxyAddress: String, proxyUser: String?, proxyPassword: String?): Boolean {
    credentialsData[proxyAddress] = ProxyCredentialsData(proxyUser, proxyPassword)
    return true
  }

  override fun clear(proxyAddress: String): Boolean {
    // Returns false only when no entry existed for that address.
    return credentialsData.remove(proxyAddress) != null
  }
}
