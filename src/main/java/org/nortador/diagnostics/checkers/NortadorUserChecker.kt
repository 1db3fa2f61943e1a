/*
 * Judges the signed-in user from a UserProvider snapshot. It passes only when the internet, login
 * and license flags are all true. When the user is logged in and a token is present, it decodes
 * the token's JWT payload and adds the sub and cognito:groups claims as extra lines after the
 * three fixed status lines. configuration returns fixed texts and a text-type helper that carries
 * only a title.
 */
package org.nortador.diagnostics.checkers

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.yesOrNo
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import kotlin.text.Charsets

class NortadorUserChecker(private val userProvider: UserProvider) : Checker {

    override suspend fun check(): CheckResult {
        val user = userProvider.provide()
        val connected = user.isInternetConnected
        val loggedIn = user.isLoggedIn
        val validLicense = user.isLicenseValid
        // For example, connected and logged in but without a valid license gives false. The
        // decoded claims never change this result.
        val success = connected && loggedIn && validLicense
        val additionalNortador = mutableListOf<String>()

        // The token is decoded only for a logged-in user, and a null token adds nothing, leaving
        // just the three status lines.
        if (loggedIn) {
            user.token?.let {
                // The token payload is the second dot-separated part
                val payload = it.split(".")[1]
                // JWT segments use the base64url alphabet, so the URL decoder is needed here
                // rather than the basic one; it does not require padding.
                val decodedPayload = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
                val claims = Json.parseToJsonElement(decodedPayload).jsonObject

                // Extract sub and cognito:groups
                val sub = claims["sub"]?.jsonPrimitive?.content
                // A missing groups claim becomes an empty list through orEmpty, so the claims line
                // ends with nothing after the colon. joinToString separates groups with a comma
                // and a space.
                val cognitoGroups = claims["cognito:groups"]?.jsonArray?.map {
                    it.jsonPrimitive.content
                }.orEmpty()

                additionalNortador.addAll(
                    listOf(
                        "User subject identifier is: $sub",
                        "User claims are: ${cognitoGroups.joinToString()}",
                    )
                )
            }
        }

        // The + puts the claim lines after the status lines, so the first three entries are always
        // in the same order.
        return CheckResult(
            success,
            listOf(
                "Is user connected: ${yesOrNo(connected)}",
                "Is user logged in: ${yesOrNo(loggedIn)}",
                "Does user have valid license: ${yesOrNo(validLicense)}",
            ) + additionalNortador
        )
    }

    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            messages = CheckerMessages(
                success = "The user is a part of the Nortador Cloud",
                failure = "The user is not logged in to the Nortador Cloud, or does not have a valid license",
                processing = "Checking whether user is part of the Nortador Cloud"
            ),
            helpers = listOf(
                Help(
                    type = "text",
                    content = buildJsonObject {
                        put("title", "Log in using the Nortador Origin App")
                    }
                )
            )
        )
    }
}
