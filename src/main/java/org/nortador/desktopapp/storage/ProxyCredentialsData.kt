/*
 * Pair of nullable proxy user and password, not marked @Serializable.
 */
package org.nortador.desktopapp.storage

data class ProxyCredentialsData(
    val proxyUser: String?,
    val proxyPassword: String?
)
