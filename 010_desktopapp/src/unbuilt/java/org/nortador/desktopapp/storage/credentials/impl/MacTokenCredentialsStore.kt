/*
 * Stores the three tokens in the macOS keychain as generic passwords, all under the service
 * appName with one account per token kind. Writes go through updateOrCreate, which looks an entry
 * up first and then adds or modifies it. Deletions go through safeDelete, which removes only
 * entries that exist. Each public method catches OSXKeychainException, logs it, and turns it into
 * null or false.
 */
package org.nortador.desktopapp.storage.credentials.impl

import kotlin.jvm.optionals.getOrNull

import mu.KotlinLogging

import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

import pt.davidafsilva.apple.OSXKeychain
import pt.davidafsilva.apple.OSXKeychainException

class MacTokenCredentialsStore(
    private val appName: String
) : TokenCredentialsStore {
    private val keyAccessToken = "accessToken"
    private val keyRefreshToken = "refreshToken"
    private val keyIdToken = "idToken"

    private val keychain = OSXKeychain.getInstance()
    private val logger = KotlinLogging.logger { }

    /**
     * A TokenData is built if any of the three entries exists, with missing ones left null; get
     * returns null only when all three are absent.
     */
    override fun get(): TokenData? = try {
        val accessToken = keychain.findGenericPassword(appName, keyAccessToken).getOrNull()
        val refreshToken = keychain.findGenericPassword(appName, keyRefreshToken).getOrNull()
        val idToken = keychain.findGenericPassword(appName, keyIdToken).getOrNull()
        if (accessToken != null || refreshToken != null || idToken != null) {
            TokenData(accessToken = accessToken, refreshToken = refreshToken, idToken = idToken)
        } else {
            null
        }
    } catch (ex: OSXKeychainException) {
        logger.error(ex) { "Error retrieving access, refresh and id tokens in the keychain" }
        null
    }

    /**
     * Steps run in the order access, refresh, id; an exception partway returns false but leaves
     * the earlier writes in the keychain.
     */
    override fun set(
        accessToken: String, refreshToken: String?, idToken: String?
    ): Boolean = try {
        updateOrCreate(keyAccessToken, accessToken)
        setNullableProperty(keyRefreshToken, refreshToken)
        setNullableProperty(keyIdToken, idToken)
        true
    } catch (ex: OSXKeychainException) {
        logger.error(ex) { "Error storing access, refresh and id tokens in the keychain"}
        false
    }

    /**
     * A null value removes any stored entry, so a later get cannot return an older refresh or id
     * token.
     */
    private fun setNullableProperty(account: String, password: String?) {
        if (password != null) {
            updateOrCreate(account, password)
        } else safeDelete(account)
    }

    private fun updateOrCreate(account: String, password: String) {
        if (keychain.findGenericPassword(appName, account).isEmpty) {
            keychain.addGenericPassword(appName, account, password)
        } else {
            keychain.modifyGenericPassword(appName, account, password)
        }
    }

    private fun safeDelete(account: String) {
        if (keychain.findGenericPassword(appName, account).isPresent) {
            keychain.deleteGenericPassword(appName, account)
        }
    }

    override fun clear(): Boolean = try {
        safeDelete(keyAccessToken)
        safeDelete(keyRefreshToken)
        safeDelete(keyIdToken)
        true
    } catch (ex: OSXKeychainException) {
        logger.error(ex) { "Error clearing access, refresh and id tokens from the keychain"}
        false
    }
}
