/*
 * Keeps proxy credentials in the macOS keychain as two generic-password items per proxy, one under
 * account proxyUser and one under proxyPassword. Both items share a service name built from the
 * app name and the sanitized proxy address. get reads both items and returns a result only when a
 * user exists. set writes each value, or deletes it when the value is null, and clear deletes
 * both. OSXKeychainException is caught and turned into null or false, with logging.
 */
package org.nortador.desktopapp.storage.credentials.impl

import kotlin.jvm.optionals.getOrNull

import mu.KLogger
import mu.KotlinLogging

import org.nortador.desktopapp.storage.ProxyCredentialsData
import org.nortador.desktopapp.storage.credentials.ProxyCredentialsStore

import pt.davidafsilva.apple.OSXKeychain
import pt.davidafsilva.apple.OSXKeychainException

class MacProxyCredentialsStore(private val appName: String) : ProxyCredentialsStore {

    private val keychain: OSXKeychain = OSXKeychain.getInstance()
    private val logger: KLogger = KotlinLogging.logger {}

    override fun get(proxyAddress: String): ProxyCredentialsData? {
        return try {
            val serviceName = getServiceName(proxyAddress)
            val user = keychain.findGenericPassword(serviceName, KEY_USER).getOrNull()
            val password = keychain.findGenericPassword(serviceName, KEY_PASSWORD).getOrNull()
            // allow user only, not password by itself
            user?.let { ProxyCredentialsData(it, password) }
        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error retrieving user and password for $proxyAddress in the keychain" }
            null
        }
    }

    private fun getServiceName(proxyAddress: String): String {
        val safeProxyAddress = proxyAddress.map { if (it.isLetterOrDigit() || it == '_' || it == '-' || it == '.') it else '_' }.joinToString("")
        return "${appName}_$safeProxyAddress"
    }

    /**
     * The user and password are written one after the other, so a failure on the password step
     * leaves the user write in place and returns false.
     */
    override fun set(proxyAddress: String, proxyUser: String?, proxyPassword: String?): Boolean {
        return try {
            val serviceName = getServiceName(proxyAddress)
            setNullableProperty(serviceName, KEY_USER, proxyUser)
            setNullableProperty(serviceName, KEY_PASSWORD, proxyPassword)
            true
        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error storing user and password for $proxyAddress in the keychain" }
            false
        }
    }


    /**
     * A null value removes the stored item, so passing null clears that half of the pair.
     */
    private fun setNullableProperty(serviceName: String, account: String, password: String?) {
        return if (password != null) {
            updateOrCreate(serviceName, account, password)
        } else {
            safeDelete(serviceName, account)
        }
    }

    /**
     * Looks the item up first so that an existing entry is modified rather than added a second
     * time.
     */
    private fun updateOrCreate(serviceName: String, account: String, password: String) {
        if (keychain.findGenericPassword(serviceName, account).isEmpty) {
            keychain.addGenericPassword(serviceName, account, password)
        } else {
            keychain.modifyGenericPassword(serviceName, account, password)
        }
    }

    /**
     * Deletes only when the item exists, so clearing an absent value makes no delete call.
     */
    private fun safeDelete(serviceName: String, account: String) {
        if (keychain.findGenericPassword(serviceName, account).isPresent) {
            keychain.deleteGenericPassword(serviceName, account)
        }
    }

    companion object {
        private const val KEY_USER = "proxyUser"
        private const val KEY_PASSWORD = "proxyPassword"
    }

    /**
     * Each delete runs in its own try, so a failure on the user item still lets the password item
     * be removed. Errors are logged only at debug level. The method returns true only when neither
     * delete threw.
     */
    override fun clear(proxyAddress: String): Boolean {
        var errors = 0
        val serviceName = getServiceName(proxyAddress)

        try {
            safeDelete(serviceName, KEY_USER)
        } catch (e: OSXKeychainException) {
            errors++
        }

        try {
            safeDelete(serviceName, KEY_PASSWORD)
        } catch (e: OSXKeychainException) {
            errors++
        }

        if (errors > 0) {
            logger.debug {
                "Unable to clear user and password for $proxyAddress from the keychain (it may not exist)"
            }
        }

        return errors == 0
    }
}
