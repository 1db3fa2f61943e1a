@file:JvmName("CoreSDKStateHandlerKt")

package org.nortador.desktopapp.coresdk.state

import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.JWTToken

/**
 * Any token parse failure counts as unlicensed rather than propagating.
 */
val String.hasValidLicense: Boolean
    get() = try {
        val permissions = JWTToken(this).getCognitoClaims()
        // A single claim is never enough: even the agents claim alone yields false.
        if (permissions.size > 1)
            permissions.any { it.startsWith("https://nortador.org/auth/agents") }
        else false
    } catch (e: Exception) {
        KotlinLogging.logger {}.error { "Error with the current token ${e.message}" }
        false
    }

val String.email: String
    get() = try {
        JWTToken(this).getClaim("email")
    } catch (e: Exception) {
        KotlinLogging.logger {}.error { "Error with the current token ${e.message}" }
        ""
    }

val String.userSub: String?
    get() = try {
        JWTToken(this).subject
    } catch (e: Exception) {
        KotlinLogging.logger {}.error { "Error with the current token ${e.message}" }
        null
    }

val String?.organization: String?
    get() {
        // Unlike the other accessors there is no catch here, so a malformed token throws to the
        // caller; a blank suffix yields null.
        this ?: return null
        return JWTToken(this).getCognitoClaims()
            .firstOrNull { it.startsWith(CoreSDKStateHandler.ORGANIZATION_PREFIX) }
            ?.substring(CoreSDKStateHandler.ORGANIZATION_PREFIX.length)
            ?.let { it.ifBlank { null } }
    }
