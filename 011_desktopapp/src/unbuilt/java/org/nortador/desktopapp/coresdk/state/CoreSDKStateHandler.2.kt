/*
 * Treats a token string as licensed only when it parses, carries more than one claim and at least
 * one claim has the agents prefix.
 */
package org.nortador.desktopapp.coresdk.state

import mu.KotlinLogging

import org.nortador.desktopapp.coresdk.JWTToken

val String.hasValidLicense: Boolean
    get() = try {
        val permissions = JWTToken(this).cognitoClaims
        permissions.size > 1 && permissions.any {
            it.startsWith("https://nortador.org/auth/agents")
        }
    } catch (e: Exception) {
        KotlinLogging.logger {}.error { "Error with the current token ${e.message}" }
        false
    }
