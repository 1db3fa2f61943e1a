/*
 * Keeps up to three tokens for one application in the macOS Keychain and reads them back as one
 * TokenData. Writes go through updateOrCreate, which looks an entry up before choosing add or
 * modify. Deletes go through safeDelete, which removes an entry only when a lookup finds it. A
 * Keychain exception from any step ends in a logged error and a null or false result, so callers
 * get no exception.
 */
package org.nortador.desktopapp.storage.credentials.impl

import kotlin.jvm.optionals.getOrNull
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import pt.davidafsilva.apple.OSXKeychain
import pt.davidafsilva.apple.OSXKeychainException

/**
 * Uses OSX Keychain to store access and refresh tokens.
 * Internally, access and refresh tokens are stored as generic passwords in the OSX Keychain.
 * Keychain document id is appName (generic password > service name), access and refresh token properties
 * are generic password > account name and generic password data.
 */
internal class MacTokenCredentialsStore(
    private val appName: String
) : TokenCredentialsStore {

    /**
     * These account names, paired with appName as the service, identify the three entries; get
     * finds only entries stored under exactly these names.
     */
    private val keyAccessToken = "accessToken"
    private val keyRefreshToken = "refreshToken"
    private val keyIdToken = "idToken"

    private val keychain = OSXKeychain.getInstance()
    private val logger: KLogger = KotlinLogging.logger {}

    override fun get(): TokenData? {
        return try {
            val accessToken = keychain.findGenericPassword(appName, keyAccessToken).getOrNull()
            val refreshToken = keychain.findGenericPassword(appName, keyRefreshToken).getOrNull()
            val idToken = keychain.findGenericPassword(appName, keyIdToken).getOrNull()
            // Returns null only when all three entries are missing; if any one is found, the
            // result is a TokenData with the others null, e.g. a lone refresh token gives
            // TokenData(null, token, null).
            if (accessToken == null && refreshToken == null && idToken == null) null
            else TokenData(accessToken, refreshToken, idToken)
        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error retrieving access, refresh and id tokens in the keychain" }
            null
        }
    }

    /**
     * Writes run in the order access, refresh, id; an exception midway leaves the earlier entries
     * written and the later ones unchanged, and the method returns false.
     */
    override fun set(accessToken: String, refreshToken: String?, idToken: String?): Boolean {
        return try {
            updateOrCreate(keyAccessToken, accessToken)
            setNullableProperty(keyRefreshToken, refreshToken)
            setNullableProperty(keyIdToken, idToken)
            true
        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error storing access, refresh and id tokens in the keychain" }
            false
        }
    }

    /**
     * A null password removes the entry rather than storing a value, so get later reports that
     * token as null.
     */
    private fun setNullableProperty(account: String, password: String?) {
        if (password != null) {
            updateOrCreate(account, password)
        } else {
            safeDelete(account)
        }
    }

    private fun updateOrCreate(account: String, password: String) {
        // Chooses add when the lookup finds nothing and modify otherwise, so repeated set calls on
        // the same account replace the stored value.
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

    /**
     * An absent entry is skipped by safeDelete, so clearing an already empty store still returns
     * true.
     */
    override fun clear(): Boolean {
        return try {
            safeDelete(keyAccessToken)
            safeDelete(keyRefreshToken)
            safeDelete(keyIdToken)
            true
        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error clearing access, refresh and id tokens from the keychain" }
            false
        }
    }
}
